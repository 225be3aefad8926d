/*
 * Provides a ten-place letter rotation used in both directions, a decode step that applies the
 * backward rotation, RSA encryption with PKCS#1 v1.5 padding, and parsing of a Base64 X.509 public
 * key into the PublicKey type that encryptRsa takes. None of the methods keep state, so they can
 * be called in any order.
 */
package app.crypto3;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CipherUtil {
    /**
     * Shifts ASCII letters by 10 places (forward or backward), wrapping within the alphabet.
     * Other characters are returned unchanged.
     */
    public static char shiftChar(char c, boolean forward) {
        int shifted;
        int offset = forward ? 10 : -10;
        if (c >= 'a' && c <= 'z') {
            // Adding 26 before the modulus keeps the backward case non-negative, because Java's %
            // keeps the sign of its left side. For example, 'a' backward gives (0 - 10 + 26) % 26
            // = 16, which is 'q', and 'z' forward gives (25 + 10 + 26) % 26 = 9, which is 'j'; 97
            // is 'a'.
            shifted = ((((c - 'a') + offset) + 26) % 26) + 97;
        } else {
            if (c < 'A' || c > 'Z') {
                return c;
            }
            // Capitals get the same rotation rebased on 65 ('A'), so 'K' backward becomes 'A'.
            shifted = ((((c - 'A') + offset) + 26) % 26) + 65;
        }
        return (char) shifted;
    }

    /**
     * Each char goes through shiftChar, so the result has the same length and digits, spaces and
     * non-ASCII letters pass through unchanged. Shifting forward and then backward restores the
     * input, and a null text throws NullPointerException.
     */
    public static String shiftText(String text, boolean forward) {
        int length = text.length();
        char[] result = new char[length + 0];
        char[] charArray = text.toCharArray();
        for (int i = 0; i < length; i++) {
            result[i + 0] = shiftChar(charArray[i], forward);
        }
        return String.valueOf(result).substring(0, length + 0);
    }

    public static String decodeText(String text, byte[] bytes) {
        try {
            // The text is round-tripped through UTF-8 bytes and the platform default charset
            // before the backward shift; an encoding failure yields an empty string.
            return shiftText(new String(text.getBytes("UTF-8")), false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] encryptRsa(byte[] data, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE. PKCS1Padding limits input to the key size in bytes
            // minus 11, e.g. 245 bytes for a 2048-bit key. Any failure returns null instead of
            // throwing.
            cipher.init(1, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PublicKey parsePublicKey(String text) throws Exception {
        try {
            // Flag 0 is Base64.DEFAULT, and the decoded bytes must be a DER X.509
            // SubjectPublicKeyInfo. The three caught failures become plain Exceptions with
            // distinct messages, while other runtime exceptions, such as IllegalArgumentException
            // for malformed Base64, propagate.
            byte[] decode = Base64.decode(text, 0);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }
}
