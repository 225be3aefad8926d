/*
 * Encrypts or decrypts a string under a key supplied by the caller; either call may throw.
 */
package app.storage;

public interface CipherCodec {

    String encrypt(String secretKey, String value) throws Exception;

    String decrypt(String secretKey, String value) throws Exception;
}
