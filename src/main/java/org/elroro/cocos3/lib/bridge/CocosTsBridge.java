/*
 * Routes messages from the script side to native handlers and sends replies back. init installs a
 * JsbBridge callback that parses the "params" object of each message into a map. The callback
 * hands the map to the TsExecutor registered for that message type, and the executor's reply goes
 * out through TsManager under the same type. Types with no executor go to the
 * CocosTsBridgeCallBack instead. A lazily created singleton holds the executor registry, and
 * destroyInstance empties it so the next getInstance builds a fresh one.
 */
package org.elroro.cocos3.lib.bridge;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.elroro.cocos3.lib.JsbBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class CocosTsBridge {

    private static final String TAG = "CocosTsBridge";
    private static CocosTsBridge instance;
    private HashMap<String, TsExecutor> mTsExecutors;

    private CocosTsBridge() {
        mTsExecutors = new HashMap<String, TsExecutor>();
    }

    public static void destroyInstance() {
        if (instance != null) {
            // Only the executor registry is emptied; whatever callback init gave JsbBridge stays
            // installed.
            instance.mTsExecutors.clear();
            instance = null;
        }
    }

    public static CocosTsBridge getInstance() {
        // The outer check skips locking once an instance exists; the inner check stops two threads
        // that both saw null from each creating one.
        if (instance == null) {
            synchronized (CocosTsBridge.class) {
                if (instance == null) {
                    instance = new CocosTsBridge();
                }
            }
        }
        return instance;
    }

    private Map<String, Object> jsonStr2Map(String jsonStr) {
        // Gson turns JSON numbers into Double and nested objects into maps when the target type is
        // Object.
        Gson gson = new GsonBuilder().create();
        Map<String, Object> map = gson.fromJson(jsonStr,
                new TypeToken<Map<String, Object>>() {
                }.getType());
        return map;
    }

    public interface CocosTsBridgeCallBack {
        void onGameInit();

        void onOtherTsMsg(final String type, Map<String, Object> map);
    }

    public void addExecutor(String type, TsExecutor executor) {
        // The first registration wins: a later executor for the same type is ignored rather than
        // replacing the existing one.
        if (!mTsExecutors.containsKey(type)) {
            mTsExecutors.put(type, executor);
        }
    }

    /**
     * 发送数据到CocosGame
     */
    public void sendDataToTs(String type, String data) {
        // data must be a JSON object string, and the message is always sent with success set to
        // true.
        Map<String, Object> map = jsonStr2Map(data);
        TsManager.sendToTs(type, true, map);
    }

    public void init(Activity activity, CocosTsBridgeCallBack callBack) {
        JsbBridge.setCallback((type, param) -> {
            try {
                // GET_GAME_INFO calls onGameInit and then still falls through to the parsing and
                // dispatch below.
                if (Objects.equals(type, "GET_GAME_INFO")) {
                    if (callBack != null) {
                        callBack.onGameInit();
                    }
                }

                // param must be JSON that contains a "params" object; otherwise the JSONException
                // is caught, its trace is printed and the message goes no further.
                JSONObject jsonObject = new JSONObject(param);
                String params = jsonObject.getJSONObject("params").toString();
                Map<String, Object> map = jsonStr2Map(params);

                // For LOG_I, msg is also logged through a logging class found by reflection. Any
                // failure there is ignored, and dispatch continues.
                if (Objects.equals(type, "LOG_I")) {
                    Object msg = map.get("msg");
                    if (msg != null) {
                        try {
                            Class clazz = Class.forName("app.log2.IKLog");
                            Method method = clazz.getMethod("infoAutoTag", String.class, Object[].class);
                            method.invoke(null, "#CocosGame#", new Object[]{msg});
                        } catch (Exception e) {
                        }
                    }
                }

                TsExecutor executor = mTsExecutors.get(type);
                if (executor != null) {
                    // The executor's reply goes back under the same type, carrying its success
                    // flag and output map.
                    executor.operation(activity, map, (success, outMap) -> TsManager.sendToTs(type, success, outMap));
                } else {
                    if (callBack != null) {
                        callBack.onOtherTsMsg(type, map);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
