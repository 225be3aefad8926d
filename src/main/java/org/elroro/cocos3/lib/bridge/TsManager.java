/*
 * Wraps a result map in an envelope with success, platform and data fields, serialises it to JSON
 * and sends it to the script under the given type.
 */
package org.elroro.cocos3.lib.bridge;

import java.util.HashMap;
import java.util.Map;

import org.elroro.cocos3.lib.JsbBridge;

import json.adapter.JsonUtils;

public class TsManager {


    private static final String TAG = "TsManager";

    public static void sendToTs(final String type, boolean code, Map<String, Object> outMap) {
        Map<String, Object> jsonLogin = new HashMap<>();
        jsonLogin.put("success", code);
        jsonLogin.put("platform", "android");
        jsonLogin.put("data", outMap);
        JsbBridge.sendToScript(type, JsonUtils.toJson(jsonLogin));
    }
}
