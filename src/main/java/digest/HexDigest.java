package digest;

import java.security.MessageDigest;

/**
 * Utilities for generating hexadecimal digest strings.
 */

public class HexDigest {
    /** Hex digit strings. */
    public static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };

    /**
     * Converts bytes to a hexadecimal-encoded string.
     */
    public static String toHex(byte[] bytes) {
        // Each byte becomes two lowercase digits, e.g. 0xAF gives "af".
        int numBytes = bytes.length;
        char[] toHex = new char[2 * numBytes];
        for (int i = 0, j = 0; i < numBytes; ++i) {
            // Masking after the shift drops sign bits from negative bytes.
            toHex[j++] = HEX_DIGITS[(bytes[i] >>> 4) & 0x0F];
            toHex[j++] = HEX_DIGITS[(bytes[i]) & 0x0F];
        }
        return new String(toHex);
    }

    /**
     * Computes the MD5 digest, converts to hex, and returns the result as a String.
     */
    public static String md5Hex(byte[] bytes) {
        // Stays null if digest creation or hashing throws.
        String ret = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            ret = toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
