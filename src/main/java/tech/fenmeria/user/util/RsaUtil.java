/*
 * Loads an RSA public key from PEM text and encrypts bytes with it; the key that loadPublicKey
 * returns is the kind that encrypt takes.
 */
package tech.fenmeria.user.util;

import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import okio.BufferedSource;
import okio.Okio;

/**
 * RSA with a public key from a PEM file (X.509 SubjectPublicKeyInfo), PKCS#1 v1.5 padding.
 */
public class RsaUtil {
    public static PublicKey loadPublicKey(InputStream in) throws Exception {
        String pem;
        // try-with-resources closes the Okio source, and with it the stream that was passed in.
        try (BufferedSource source = Okio.buffer(Okio.source(in))) {
            pem = source.readString(StandardCharsets.US_ASCII);
        }
        // Strips the armor lines such as BEGIN PUBLIC KEY and all whitespace, leaving only the
        // Base64 body of the DER key.
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
    }

    public static byte[] encrypt(byte[] data, PublicKey key) throws Exception {
        // PKCS#1 v1.5 padding limits the input to the key's byte length minus 11, e.g. 245 bytes
        // for a 2048-bit key; longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
