/*
 * Holds the key the server returns in its decrypted handshake reply.
 */
package app.tcpping.handshake;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeResponse {
    public final String key;

    public HandshakeResponse(String key) {
        this.key = key;
    }

    /**
     * A missing key or malformed JSON becomes a RuntimeException, which HandshakeSession.onSuccess
     * catches and turns into a handshake failure.
     */
    public static HandshakeResponse fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String key = object.getString("key");
            return new HandshakeResponse(key);
        } catch (JSONException ex) {
            // impossible
            throw new RuntimeException("impossible", ex);
        }
    }

    @Override
    public String toString() {
        return "Response{" +
                "key='" + key + '\'' +
                '}';
    }
}
