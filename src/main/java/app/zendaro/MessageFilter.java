/*
 * Pairs a MessageListener with an event filter and a type filter, where "*" matches anything, and
 * forwards matching packets to that listener. A packet without a non-empty ms array is matched
 * with type "". Otherwise each ms entry is tested by its tp field, and each match is sent as the
 * same packet object with ms replaced by a one-element array holding that entry.
 */
package app.zendaro;

import android.text.TextUtils;
import android.util.Log;

import app.util.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 过滤
 *
 */
public class MessageFilter {

    public String eventFilter;
    public String typeFilter;
    public MessageListener listener;

    /**
     * 过滤事件
     *
     * @param evt 事件名称
     */
    public final boolean matches(String evt, String type) {
        // Example: with eventFilter "chat" and typeFilter "*", event chat matches every type and
        // event other matches none.
        return ((TextUtils.equals(eventFilter, "*") || TextUtils.equals(eventFilter, evt))
                && (TextUtils.equals(typeFilter, "*") || TextUtils.equals(typeFilter, type)));
    }

    public void dispatch(String evt, JSONArray msgArr, JSONObject packet) {
        if (msgArr == null || msgArr.length() < 1) {
            // 接收非 ms 格式的消息，type 设定为空字符串
            if (matches(evt, "")) {
                listener.onMessage(packet);
            }
        } else {
            // 接收 ms 格式的消息（一个ms下可能有多种type的多条消息）
            int msgSize = msgArr.length();
            for (int i = 0; i < msgSize; i++) {
                JSONObject msg = msgArr.optJSONObject(i);
                String type = msg.optString("tp");
                if (matches(evt, type)) {
                    JSONArray newMsgArr = new JSONArray();
                    newMsgArr.put(msg);
                    try {
                        // The packet is changed in place. If entries of types a and b both match,
                        // the listener gets the same object twice, with ms holding [a] and then
                        // [b], and ms stays [b] afterwards.
                        packet.put("ms", newMsgArr);
                    } catch (JSONException e) {
                        Log2.verbose("MsgDispatcher", "更新ms失败 -> " + Log.getStackTraceString(e));
                    }
                    listener.onMessage(packet);
                }
            }
        }
    }
}
