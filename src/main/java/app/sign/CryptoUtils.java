/*
 * Helpers for the signing code: random lowercase strings, parsing of length prefixes, MD5 digests
 * and RC4 through Rc4Cipher. MD5 and UTF-8 failures are logged under the interceptor's tag and
 * come back as null instead of exceptions, so callers have to check for null.
 */
package app.sign;

import static app.sign.SignatureInterceptor.logTag;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Random;

import app.log2.IKLog;

public class CryptoUtils {

    public static final char[] letters = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
            'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
            'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
            'y', 'z'
    };

    /**
     * A size of zero or less gives ""; otherwise each of the size letters is drawn uniformly from
     * the 26 in letters, using a new Random on each call.
     */
    public static String randomLetters(int size) {
        if (size <= 0) {
            return "";
        }
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; ++i) {
            int n = random.nextInt(letters.length);
            builder.append(letters[n]);
        }
        return builder.toString();
    }

    /**
     * The length is chosen uniformly from begin to end inclusive. For example (1, 5) gives gap 5,
     * and nextInt(5) returns 0..4, so the length is 1..5. A begin of zero or less, or a begin
     * above end, gives "", and begin == end gives that fixed length.
     */
    public static String randomLetterRange(int begin, int end) {
        if (begin <= 0 || begin > end) {
            return "";
        }
        Random random = new Random();
        if (begin != end) {
            int gap = end - begin + 1;
            begin += random.nextInt(gap);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < begin; ++i) {
            int n = random.nextInt(letters.length);
            builder.append(letters[n]);
        }
        return builder.toString();
    }

    /**
     * An array of 8 or more bytes is read as a long from its first 8 bytes; otherwise the first 4
     * bytes are read as a signed int, and fewer than 4 bytes throws BufferUnderflowException. For
     * example, big-endian {0,0,1,0} gives 256, while a first byte of 0xFF gives a negative length.
     */
    public static long readLength(byte[] array, boolean bigEndian) {
        long contentLen = 0;
        ByteBuffer byteBuffer = ByteBuffer.wrap(array);
        byteBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        if (array.length >= 8) {
            contentLen = byteBuffer.getLong();
        } else {
            contentLen = byteBuffer.getInt();
        }
        return contentLen;
    }

    /**
     * Turns the string into its UTF-8 bytes and returns their 16-byte MD5 digest, or null if the
     * encoding or the digest fails.
     */
    public static byte[] md5Utf8(String str) {
        try {
            return md5Digest(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            IKLog.warn(logTag, "md5 failed: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when no MD5 MessageDigest is available; otherwise it returns 16 bytes.
     */
    public static byte[] md5Digest(byte[] input) {
        byte[] md5Data = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input);
            md5Data = md5.digest();
        } catch (Exception e) {
            IKLog.warn(logTag, "md5 failed: " + e);
            e.printStackTrace();
        }

        return md5Data;
    }

    /**
     * Returns null only when the UTF-8 encoding fails. Exceptions from Rc4Cipher, such as those
     * for empty input or an empty key, still propagate to the caller.
     */
    public static byte[] rc4Utf8(String str, byte[] rc4Key) {
        try {
            return Rc4Cipher.crypt(str.getBytes("utf-8"), rc4Key);
        } catch (UnsupportedEncodingException e) {
            IKLog.warn(logTag, "rc4 failed: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The result is data.length - offset bytes long, and offset must be below data.length.
     */
    public static byte[] rc4From(byte[] data, int offset, byte[] rc4Key) {
        return Rc4Cipher.cryptFrom(data, offset, rc4Key);
    }

}
