package crypto;

import android.util.Base64;

/**
 * Base64 (no line breaks) of the ServiceInfo cache; null or empty input gives an empty result.
 */
public final class Codec {

    private Codec() {
    }

    public static String encode(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * An empty array for null, empty or malformed input.
     */
    public static byte[] decode(String text) {
        if (text == null || text.isEmpty()) {
            return new byte[0];
        }
        try {
            // Malformed Base64 makes android.util.Base64 throw IllegalArgumentException; the empty
            // result that replaces it can't be told apart from empty input.
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
