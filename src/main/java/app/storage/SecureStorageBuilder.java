/*
 * Collects the three parts of a SecureStorage. build fills a missing cipher or converter with the
 * default implementation, writing it into this builder's field, but passes the store through as
 * set, even if null.
 */
package app.storage;

import impl.DefaultCipherCodec;
import impl.DefaultJsonConverter;

public class SecureStorageBuilder {

    /**
     * There is no chained setter for this field; assign it directly, or leave it null to get the
     * default.
     */
    public JsonConverter converter;

    public CipherCodec cipher;

    public KeyValueStore store;

    public SecureStorage build() {
        if(cipher == null) {
            cipher = new DefaultCipherCodec();
        }

        if(converter == null) {
            converter = new DefaultJsonConverter();
        }

        return new SecureStorage(converter, cipher, store);
    }

    public SecureStorageBuilder cipher(CipherCodec cipher) {
        this.cipher = cipher;
        return this;
    }

    public SecureStorageBuilder store(KeyValueStore store) {
        this.store = store;
        return this;
    }
}
