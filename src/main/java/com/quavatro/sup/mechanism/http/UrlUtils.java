package com.quavatro.sup.mechanism.http;

import android.net.Uri;

import java.util.Map;

/** URLs of the app's server calls. */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * The URL with each entry of {@code params}, then of {@code commonParams}, added to its query
     * (encoded); either map may be null. A name already in the URL is added again.
     */
    public static String buildGetUrl(String url, Map<String, String> params,
                                     Map<String, String> commonParams) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // params come before commonParams. A name present in both the URL and a map appears twice:
        // "u?a=1" with params {a=2} gives "u?a=1&a=2".
        append(builder, params);
        append(builder, commonParams);
        return builder.build().toString();
    }

    private static void append(Uri.Builder builder, Map<String, String> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null name or value are dropped.
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
    }
}
