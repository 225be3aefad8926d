/*
 * Builds a URL with extra query parameters on top of OkHttp's HttpUrl. It returns null when the
 * base URL is empty or cannot be parsed, and otherwise appends each entry in the map's iteration
 * order.
 */
package app.net2;

import android.text.TextUtils;

import app.log2.IKLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * 雷达模块URL辅助类
 */
public class RadarUrlHelper {

    /**
     * 追加指定的参数到指定的URL组件，返回最终的URL<br>
     *
     * <p>该方法处理参数的顺序与入参中的Map的迭代顺序保持一致，如果追求参数拼接顺序的确定性，参数需要提供有序的Map</p>
     * @param url 原始的base URL，允许带Query参数，已经带Query参数会一起做拼接返回
     * @param params Query参数列表，若值为null，则会当做空字符串"" 拼接
     * @return 最终的URL（含请求参数），非法的URL返回null，无法编码的参数会被丢弃
     */
    public static String appendQueryParams(String url, Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpUrl baseUrl = HttpUrl.parse(url);
        if (baseUrl == null) {
            return null;
        }
        // A null map throws a NullPointerException. An empty map returns the original string
        // unchanged rather than the normalized HttpUrl form.
        if (params.isEmpty()) {
            return url;
        }
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
        for (String key : params.keySet()) {
            // Entries with a null or empty key are skipped silently.
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = params.get(key);
            try {
                // The value is form-encoded here (a space becomes '+') and added as already
                // encoded so that HttpUrl does not encode it again. The key is added as given,
                // without encoding.
                urlBuilder.addEncodedQueryParameter(key, URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                IKLog.error("RadarUrlHelper", String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
            }
        }
        // Returns HttpUrl's normalized form, which may differ from the input even for parameters
        // that were already present.
        return urlBuilder.toString();
    }
}
