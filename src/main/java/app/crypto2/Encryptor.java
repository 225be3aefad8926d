package app.crypto2;

/**
 * 加密器接口
 */
public interface Encryptor {

    /**
     * 加密
     */
    byte[] encrypt(byte[] data);

    /**
     * 获取加密公钥
     */
    RsaKey getKey();

    /**
     * 设置加密公钥
     */
    void setKey(RsaKey key);


}
