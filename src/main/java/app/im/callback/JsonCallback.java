/*
 * Single-method callback that receives a result string together with a JSONObject.
 */
package app.im.callback;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(String result, JSONObject json);
}
