package tech.fenmeria.user.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility functions for commonly-used digest algorithms.
 */
public class DigestUtil {
    /**
     * Gets the {@link MessageDigest} for the given algorithm.
     *
     * @param algorithm The digest algorithm name.
     * @return The requested {@link MessageDigest}.
     */
    public static MessageDigest getDigest(String algorithm) {
        // An unknown algorithm is rethrown unchecked, so callers need no checked handling.
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates an MD5 {@link MessageDigest} instance.
     *
     * @return The MD5 {@link MessageDigest}.
     */
    public static MessageDigest md5Digest() {
        return getDigest("MD5");
    }

    /**
     * Computes the md5 hash of the input.
     *
     * @param input The byte array to hash.
     * @return The byte array containing the digest.
     */
    public static byte[] md5(byte[] input) {
        // Always a 16-byte result, since MD5 yields 128 bits.
        return md5Digest().digest(input);
    }

    /**
     * Computes the md5 hash of the input as an encoded string.
     *
     * @param input The byte array to hash.
     * @return The encoded md5 hash.
     */
    public static String md5Hex(byte[] input) {
        // Output text depends on ByteEncoder; only the digest bytes are fixed here.
        return ByteEncoder.encode(md5(input));
    }
}
