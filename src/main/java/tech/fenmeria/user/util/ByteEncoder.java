/*
 * Hex-encodes a byte array as two lower-case digits per byte, high nibble first.
 */
package tech.fenmeria.user.util;

/**
 * Bytes as lower-case hex text.
 */
public class ByteEncoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension: byte -1 gives (-1 >> 4) & 0xf = 15 and
            // -1 & 0xf = 15, so "ff".
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
