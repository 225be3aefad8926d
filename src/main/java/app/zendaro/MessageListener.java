/*
 * Callback that receives each bus message as a JSONObject packet.
 */
package app.zendaro;

import org.json.JSONObject;

public interface MessageListener {
    void onMessage(JSONObject packet);
}
