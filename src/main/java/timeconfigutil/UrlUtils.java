package timeconfigutil;

import okhttp3.HttpUrl;

/**
 * Checks the TimeConfig URL.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * The trimmed URL when it is an http(s) URL, else an empty string.
     */
    public static String normalize(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        // HttpUrl.parse accepts only http and https, so other schemes also give an empty string.
        return HttpUrl.parse(trimmed) == null ? "" : trimmed;
    }
}
