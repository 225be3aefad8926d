/*
 * Derives storage file names, a cache key and the info endpoint from a base URL, and checks that a
 * base URL is a bare root.
 */
package app.serviceinfo;

import android.net.Uri;
import android.text.TextUtils;

import crypto.AesCipher;
import crypto.Base64Codec;

public class ServiceInfoUrls {


    /**
     * 缓存当前二级域名的数据
     */
    public static String getHostFileName(String baseUrl) {
        String filename = "";
        String host = Uri.parse(baseUrl).getHost();
        if (host != null) {
            filename = host.replace(".", "_") + ".json";
        }
        return filename;
    }


    /**
     * 缓存当前二级域名的数据
     */
    public static String getHashedFileName(String baseUrl) {
        String filename = "";
        String host = Uri.parse(baseUrl).getHost();
        // The host is encrypted, Base64 encoded and stripped of slashes to fit a file name; an
        // empty result gives an empty name.
        String encType = Base64Codec.encode(AesCipher.encryptString(host, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER"), 2).replace("/", "");
        if (!TextUtils.isEmpty(encType)) {
            filename = encType + ".json";
        }
        return filename;
    }

    /**
     * 创建本地缓存的 Key。
     */
    public static String getCacheKey(String baseUrl) {
        String host = Uri.parse(baseUrl).getHost();
        if (host != null) {
            host = host.replace(".", "_");
        }
        return "service_info_cache_" + (host == null ? "" : host);
    }


    public static boolean isSameString(String string0, String string1) {
        return string0.equals(string1);

    }

    public static boolean isRootUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) return false;

        Uri uri = Uri.parse(baseUrl);
        String host = uri.getHost();
        String path = uri.getPath();

        if (!TextUtils.isEmpty(path)) {
            return false;
        }

        return !TextUtils.isEmpty(host);
    }

    /**
     * 拼接信息
     */
    public static String buildInfoUrl(String rootUrl) {
        String realUrl;
        // Joins the fixed info path with exactly one slash whether or not rootUrl already ends
        // with one.
        if (rootUrl.endsWith("/")) {
            realUrl = rootUrl + "api/v2/base/serviceinfo/info";
        } else {
            realUrl = rootUrl + "/api/v2/base/serviceinfo/info";
        }
        return realUrl;
    }

}
