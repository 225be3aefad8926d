/*
 * Encrypts and decrypts SecureStorage values with a key derived again from the secret string on
 * every call. encrypt lays out the IV and then the cipher text, and Base64s the whole through
 * Codec; decrypt reverses that layout, so both sides must be given the same secret.
 */
package impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.storage.CipherCodec;
import crypto.Codec;

/**
 * SecureStorage's default cipher: AES-128/CBC with the first 16 bytes of the secret key's SHA-256
 * as the key and a random IV written before the cipher text; the result is Base64.
 */
public class DefaultCipherCodec implements CipherCodec {

    private static final int IV_LENGTH = 16;

    @Override
    public String encrypt(String secretKey, String value) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per call means the same value encrypts to different text each time;
        // decrypt reads the IV back from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secretKey, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Codec.encode(out);
    }

    @Override
    public String decrypt(String secretKey, String value) throws Exception {
        byte[] data = Codec.decode(value);
        // Codec.decode gives an empty array for malformed Base64, so that case throws here too.
        // Exactly 16 bytes would be an IV with no cipher block; with PKCS5 padding even an empty
        // value encrypts to one 16-byte block, giving 32 bytes.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, secretKey, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String secretKey, byte[] iv) throws Exception {
        // A secret of any length maps to a 32-byte digest, cut to its first 16 bytes for an
        // AES-128 key; a null secret throws here.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
