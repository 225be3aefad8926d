/*
 * Holds app identity and configuration strings plus an enabled flag, and renders them as a JSON
 * object string. If building the JSON throws, the error is printed and whatever was already added
 * is still returned.
 */
package app.autotrack;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    public String appId = "";
    public String biz = "";
    public String configUrl = "";
    public String appToken = "";
    public String userToken = "";
    public boolean enabled = false;

    @Override
    public String toString() {
        // Keys are fixed: appId is written as "appid", and enabled is not written.
        JSONObject obj = new JSONObject();
        try {
            obj.put("appid", appId);
            obj.put("configUrl", configUrl);
            obj.put("appToken", appToken);
            obj.put("userToken", userToken);
            obj.put("biz", biz);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
