package url;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Appends query parameters to a URL (the TimeConfig request's device parameters).
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * The URL with each entry of params added as a query parameter (entries with an empty key or
     * a null value are skipped); the URL unchanged when it can't be parsed.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || params == null || params.isEmpty()) {
            return url;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null) {
                continue;
            }
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
