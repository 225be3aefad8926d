/*
 * Parses the server's decrypted handshake reply, a JSON object whose key field becomes the session
 * key. Malformed text or a missing key raises an unchecked exception, which HandshakeManager
 * treats as a failed handshake.
 */
package app.conn.handshake;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyResponse {
    public final String key;

    public KeyResponse(String key) {
        this.key = key;
    }

    public static KeyResponse fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String key = object.getString("key");
            return new KeyResponse(key);
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    @Override
    public String toString() {
        return "Response{" + "key='" + key + '\'' + '}';
    }
}
