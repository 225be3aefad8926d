/*
 * Turns bytes into lowercase hexadecimal text with two characters per byte, high nibble first. It
 * uses either a table supplied by the caller or HEX_DIGITS.
 */
package app.util;

public class HexUtils {

    public static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static char[] encodeHexWith(byte[] data, char[] digits) {
        int l = data.length;
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            int f = data[i];
            // The byte -1 widens to 0xFFFFFFFF, and both masks then pick digits[15], giving "ff".
            out[j++] = digits[(0xF0 & f) >>> 4];
            out[j++] = digits[0x0F & f];
        }
        return out;
    }

    public static char[] encodeHex(byte[] data) {
        return encodeHexWith(data, HEX_DIGITS);
    }

    public static String toHexString(byte[] b) {
        return new String(encodeHex(b));
    }
}
