/*
 * Binds one RC4 key to paired encrypt and decrypt calls, both running the same Rc4.crypt because
 * the cipher is symmetric; any exception from it, such as from an empty key, is rethrown
 * unchecked.
 */
package app.crypto2;

/**
 * Rc4 方式的编解码函数
 */
public class Rc4Codec {

    /**
     * 密钥
     */
    public final String key;

    public Rc4Codec(String key) {
        this.key = key;
    }

    /**
     * 加密字节序列
     */
    public byte[] encrypt(byte[] bytes) {
        try {
            return Rc4.crypt(bytes,key);
        } catch (Exception e) {
            throw new RuntimeException("impossible",e);
        }
    }

    /**
     * 解密字节序列，此处其实用的是加密算法
     */
    public byte[] decrypt(byte[] bytes) {
        try {
            return Rc4.crypt(bytes, key);
        } catch (Exception e) {
            throw new RuntimeException("impossible",e);
        }
    }
}
