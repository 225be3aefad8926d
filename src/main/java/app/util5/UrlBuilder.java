/*
 * Appends query parameters to a URL string in two ways: appendQueryParams edits the string by
 * hand, while addQueryParams parses it with OkHttp's HttpUrl and adds the pairs through its
 * builder. Both encode values as UTF-8 with URLEncoder but leave keys as given, and both log and
 * drop a pair whose value cannot be encoded.
 */
package app.util5;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * 构造URL
 */
public class UrlBuilder
{
    /**
     * 追加Query参数
     *
     * @param url      链接
     * @param paramSet 参数集合
     * @return 追加后的URL
     */
    @SafeVarargs
    @Deprecated
    public static String appendQueryParams(String url,
                                           Map<String, String>... paramSet)
    {
        // A null or empty url throws IllegalAccessError rather than returning.
        if(TextUtils.isEmpty(url))
        {
            throw new IllegalAccessError("URL为空");
        }
        final StringBuilder sb = new StringBuilder();
        Uri u = Uri.parse(url);
        Set<String> queryParameterNames = u.getQueryParameterNames();
        // An existing query means new parameters follow after '&' (added before each below);
        // otherwise a '?' is added unless the url already ends with one.
        if(queryParameterNames.size() != 0)
        {
            sb.append(url);
        }
        else
        {
            sb.append(url);
            if(url.charAt(url.length() - 1) != '?')
            {
                sb.append("?");
            }
        }
        if(paramSet == null)
        {
            return sb.toString();
        }
        for(Map<String, String> params : paramSet)
        {
            if(params != null && params.size() > 0)
            {
                Set<Map.Entry<String, String>> entries = params.entrySet();
                for(Map.Entry<String, String> entry : entries)
                {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Pairs with a null key or null value are dropped without a log entry.
                    if(value == null || key == null)
                    {
                        continue;
                    }
                    try
                    {
                        // No separator is needed right after the '?'
                        if(sb.lastIndexOf("?") != sb.length() - 1)
                        {
                            sb.append("&");
                        }
                        sb.append(key);
                        sb.append("=");
                        value = URLEncoder.encode(value, "UTF-8");
                        sb.append(value);
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        TrackerLog.error(
                                String.format("Query参数某字段存在无法编码的问题, " +
                                                "已丢弃该参数: key=%s, value=%s, exception=%s",
                                        key,
                                        value,
                                        e.getCause()));
                    }
                }
            }
        }
        return sb.toString();
    }
    
    public static String addQueryParams(String url, Map<String, String> paramSet)
    {
        if(TextUtils.isEmpty(url))
        {
            return null;
        }
        HttpUrl parse = HttpUrl.parse(url);
        // HttpUrl.parse returns null for text it cannot read as an http or https URL, and that
        // null is returned to the caller.
        if(parse == null)
        {
            return null;
        }
        // An empty map returns the input string unchanged, not HttpUrl's normalized form.
        if(paramSet.isEmpty())
        {
            return url;
        }
        HttpUrl.Builder builder = parse.newBuilder();
        for(String key : paramSet.keySet())
        {
            if(TextUtils.isEmpty(key))
            {
                continue;
            }
            String s = paramSet.get(key);
            try
            {
                // A null value becomes an empty one, so the key still appears as "key=". The value
                // is already URL-encoded, so it is added with addEncodedQueryParameter and is not
                // encoded again. Existing parameters with the same name are kept, not replaced.
                builder.addEncodedQueryParameter(key, URLEncoder.encode(s == null ? "" : s, "UTF-8"));
            }
            catch(UnsupportedEncodingException e)
            {
                
                TrackerLog.error(
                        String.format("Query参数某字段存在无法编码的问题, " +
                                        "已丢弃该参数: key=%s, value=%s, exception=%s",
                                key,
                                s,
                                e.getCause()));
            }
        }
        return builder.toString();
    }
}
