package app.util6;

import android.util.Base64;

public class ByteUtil {

    /**
     * Base64 text of the bytes on one line, with no line breaks; the form DataEncoder sends the
     * reported identifiers in.
     */
    public static String encodeToString(byte[] data) {
        // The padding "=" is kept; only line breaks are left out.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
