package app.sign;

import android.util.Base64;

/**
 * The codecs of the request obfuscation: the decoder of the configured names (ServerConfig), and
 * the Base64 encoder of the obfuscated query, body encoder and decryptor (no line breaks: the request
 * body's length is counted as 4 * ceil(n / 3)).
 */
public final class CryptoProvider {

    /**
     * Each codec is one shared instance with no state, and the getters always return that same
     * object.
     */
    private static final Decoder decoder = new Decoder();
    private static final Encoder encoder = new Encoder();
    private static final Decryptor decryptor = new Decryptor();

    private CryptoProvider() {
    }

    public static Decoder getDecoder() {
        return decoder;
    }

    public static Encoder getEncoder() {
        return encoder;
    }

    public static Decryptor getDecryptor() {
        return decryptor;
    }

    public static final class Decoder {
        /**
         * ServerConfig's names and key are kept in their hidden form: the literal is handed back as
         * it is (its bytes), not decoded.
         */
        public byte[] decode(String base64) {
            return base64.getBytes();
        }
    }

    public static final class Encoder {
        public String encodeBase64(byte[] data) {
            // With NO_WRAP the padding stays and only line breaks are left out: 10 bytes give 4 *
            // ceil(10 / 3) = 16 characters.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }

        public byte[] encrypt(byte[] data) {
            return Base64.encode(data, Base64.NO_WRAP);
        }
    }

    public static final class Decryptor {
        public byte[] decrypt(byte[] base64) {
            // Input that is not Base64 makes decode throw IllegalArgumentException, and nothing
            // here catches it.
            return Base64.decode(base64, Base64.NO_WRAP);
        }
    }
}
