package crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for the long connection's handshake (InKeRsaManager): the public key as Base64 text of its
 * X.509 form, PKCS#1 v1.5 padding.
 */
public final class RsaUtil {

    private RsaUtil() {
    }

    /**
     * The key text to parse for encrypting input. The stored text is taken as it is: a key the
     * server sends (HandshakeManager.onKeyExpired) or that is set with setKey is plain Base64; the
     * built-in default is kept in its hidden form and is not decoded here, so with it the RSA step
     * fails until a key is set.
     */
    public static String encode(String publicKey, byte[] input) {
        return publicKey;
    }

    /** The key's X.509 bytes from its Base64 text. */
    public static byte[] decode(String keyText) {
        return Base64.decode(keyText, Base64.DEFAULT);
    }

    /** RSA/ECB/PKCS1Padding of data with the X.509 public key given as bytes. */
    public static byte[] encrypt(byte[] data, byte[] publicKey) throws Exception {
        // The bytes must be an X.509 SubjectPublicKeyInfo; generatePublic throws on anything else.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 takes at most the key's byte size minus 11, e.g. 245 bytes for a 2048-bit
        // key; longer data throws.
        return cipher.doFinal(data);
    }
}
