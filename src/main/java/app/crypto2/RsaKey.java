/*
 * Holds an RSA public key string together with its numeric id, built directly or parsed from JSON.
 */
package app.crypto2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RSA 公钥
 */
public class RsaKey {
    /**
     * 公钥序号
     */
    public final int publicId;
    /**
     * 公钥字符串
     */
    public final String publicKey;

    public RsaKey(int publicId, String publicKey) {
        this.publicId = publicId;
        this.publicKey = publicKey;
    }

    /**
     * 解析 json 字符串为公钥对象
     */
    public static RsaKey parse(String jsonString) throws RuntimeException {
        // Expects an object with an integer public_id and a string public_key; malformed JSON or a
        // missing or mistyped field raises JSONException, which is rethrown as a RuntimeException,
        // so callers need no checked handling.
        try {
            JSONObject json = new JSONObject(jsonString);

            // public id
            int publicId = json.getInt("public_id");
            // public key
            String publicKey = json.getString("public_key");

            return new RsaKey(publicId, publicKey);
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    @Override
    public String toString() {
        return "RsaKey{" +
                "publicId=" + publicId +
                ", publicKey='" + publicKey + '\'' +
                '}';
    }
}
