/*
 * Does AES in CBC mode with PKCS7 padding, keyed by hex strings. str holds the key and str2 the
 * initialization vector, and hexToBytes decodes both. encrypt, decrypt and the string helpers all
 * go through crypt, which returns null instead of throwing on any failure.
 */
package crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final int MODE_ENCRYPT = 0;
    private static final int MODE_DECRYPT = 1;

    /**
     * Decodes the decrypted bytes with the platform default charset, and returns null when
     * decryption fails.
     */
    public static String decryptToString(byte[] data, String str, String str2) {
        byte[] bytes = decrypt(data, str, str2);
        if (bytes != null) {
            return new String(bytes);
        }
        return null;
    }


    /**
     * The key hex must decode to 16, 24 or 32 bytes and the IV hex to 16 bytes; otherwise init
     * throws and the result is null.
     */
    public static byte[] crypt(int mode, byte[] src, String str, String str2) {
        try {
            byte[] hexToBytes = hexToBytes(str);
            byte[] hexToBytes2 = hexToBytes(str2);
            SecretKeySpec secretKeySpec = new SecretKeySpec(hexToBytes, "AES");
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(hexToBytes2);
            // A mode other than the two constants leaves the cipher uninitialized, so doFinal
            // throws and null is returned.
            if (MODE_ENCRYPT == mode) {
                instance.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            } else if (MODE_DECRYPT == mode) {
                instance.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            }
            return instance.doFinal(src);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    public static byte[] decrypt(byte[] src, String str, String str2) {
        return crypt(MODE_DECRYPT, src, str, str2);
    }

    public static byte[] encrypt(byte[] src, String str, String str2) {
        return crypt(MODE_ENCRYPT, src, str, str2);
    }

    /**
     * A null source string yields null without calling the cipher; getBytes uses the default
     * charset.
     */
    public static byte[] encryptString(String src, String str, String str2) {
        byte[] strToBytes = null;
        if (src != null) {
            strToBytes = encrypt(src.getBytes(), str, str2);
        }
        return strToBytes;
    }


    /**
     * Accepts 0-9 and either case of A-F; any other character throws, which crypt turns into null.
     */
    public static int hexValue(char digit) {
        if (digit >= '0' && digit <= '9') {
            return digit - '0';
        }
        if (digit >= 'A' && digit <= 'F') {
            return (digit - 'A') + 10;
        }
        if (digit >= 'a' && digit <= 'f') {
            return (digit - 'a') + 10;
        }
        throw new RuntimeException("invalid hex char '" + digit + "'");
    }

    /**
     * Each pair of characters forms one byte, high nibble first: "A3" gives (10<<4)|3 = 163,
     * stored as byte -93. An odd length throws on the missing last character.
     */
    public static byte[] hexToBytes(String s) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        byte[] hexCharsToBytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            hexCharsToBytes[i / 2] = (byte) ((hexValue(s.charAt(i)) << 4)
                    | hexValue(s.charAt(i + 1)));
        }
        return hexCharsToBytes;
    }
}
