package crypto;

import android.util.Base64;

/**
 * Base64 with android.util.Base64's flags; null input gives an empty string.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /**
     * flags are android.util.Base64's, e.g. NO_WRAP for one line.
     */
    public static String encode(byte[] data, int flags) {
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, flags);
    }
}
