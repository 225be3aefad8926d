/*
 * Static helpers for OkHttp requests: reading a body into bytes, extracting a URL's query string,
 * and testing for or adding a query parameter.
 */
package app.http;

import java.io.IOException;
import java.net.URL;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

public class HttpUtils {
    public static byte[] readBody(Request originalRequest) throws IOException {
        RequestBody requestBody = originalRequest.body();
        // A request with no body, such as a plain GET, yields an empty array rather than null.
        if (requestBody == null) {
            return new byte[0];
        }
        Buffer buffer = new Buffer();
        try {
            requestBody.writeTo(buffer);
            byte[] bodyBytes = buffer.readByteArray();
            return bodyBytes;
        } finally {
            buffer.close();
        }
    }

    public static String getQueryString(String url) {
        try {
            URL urlObj = new URL(url);
            String queryString = urlObj.getQuery();
            return queryString != null ? queryString : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean hasQueryParamValue(HttpUrl httpUrl, String queryParamName, String queryParamValue) {
        // queryParameter returns the first value when the name repeats, so only that one is
        // compared.
        String paramValue = httpUrl.queryParameter(queryParamName);
        if (paramValue == null) {
            return false;
        }
        return paramValue.equals(queryParamValue);
    }

    public static HttpUrl addQueryParamIfAbsent(HttpUrl httpUrl, String queryParamName, String queryParamValue) {
        String paramValue = httpUrl.queryParameter(queryParamName);
        // An existing value is kept even if it differs, and the same HttpUrl comes back; only a
        // missing name produces a new URL.
        if (paramValue == null) {
            HttpUrl httpUrlNew = httpUrl.newBuilder()
                    .addQueryParameter(queryParamName, queryParamValue)
                    .build();
            return httpUrlNew;
        }
        return httpUrl;
    }
}
