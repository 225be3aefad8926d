/*
 * Handles a push notification payload: empty or non-JSON messages are dropped, and valid ones are
 * logged, reported as a push click with the channel type, then offered to every registered
 * PushListener; each listener that handles the message is given the payload's link.
 */
package app.push.notify;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.log2.IKLog;
import app.push.PushReporter;
import comm.push.PushFacade;
import comm.push.PushListener;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {

    public static void dispatch(Context context, int channelType, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        String log = String.format(Locale.US,
            "收到通知消息 channelType = %d, msg = %s", channelType, msg);
        IKLog.info("NotificationHandler", log);

        JSONObject json = parseJson(msg);
        if (json == null) {
            // 没有解析到json的直接忽略
            return;
        }

        PushReporter.reportPushClick(context, json, String.valueOf(channelType));

        List<PushListener> listeners = PushFacade.getInstance().getListeners();
        // The loop does not stop at the first listener that handles the message, so several
        // listeners can each process it and receive onRegistered.
        for (PushListener listener : listeners) {
            boolean processed = listener.handleMessage(context, channelType, json);
            if (processed) {
                // optString yields an empty string when link is absent, which leads to the error
                // log branch.
                String link = json.optString("link");
                if (!TextUtils.isEmpty(link)) {
                    listener.onRegistered(context, channelType, link);
                } else {
                    IKLog.error("NotificationHandler", "收到通知类型消息 link is Empty");
                }
            }
        }
    }

    public static JSONObject parseJson(String content) {
        try {
            JSONObject json = new JSONObject(content);
            return json;
        } catch (JSONException e) {
            IKLog.error("NotificationHandler", "" + Log.getStackTraceString(e));
        }
        return null;
    }
}
