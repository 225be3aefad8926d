package urlutil;

import okhttp3.HttpUrl;

/**
 * The form of a URL that ServiceInfo looks keys up by.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Scheme, host, port (when not the scheme's default) and path of the URL, without its query
     * and fragment; the scheme and host come lower-cased from HttpUrl.
     */
    public static String normalize(HttpUrl url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url.scheme()).append("://").append(url.host());
        if (url.port() != HttpUrl.defaultPort(url.scheme())) {
            sb.append(':').append(url.port());
        }
        // encodedPath is at least "/" and stays percent-encoded.
        sb.append(url.encodedPath());
        return sb.toString();
    }
}
