/*
 * Handles pass-through push messages. A nonempty message is parsed as JSON and dropped when its
 * taskid is empty or was seen before. Otherwise it is reported as arrived and then handed, on the
 * main thread, to every PushListener that CommSdk holds. Seen task ids stay in a static set for
 * the life of the process, so a repeat from any channel is ignored.
 */
package app.passthrough;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.comm.CommSdk;
import app.log2.IKLog;
import app.push.PushReporter;
import comm.push.PushListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PassThroughHandler {

    /**
     * Nothing here removes entries, so the set grows by one for each distinct task id.
     */
    public static final Set<String> handledTaskIds = Collections.synchronizedSet(new HashSet<String>());

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void onMessage(Context context, int channelType, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        String log = String.format(Locale.US, "收到透传消息：channelType = %d, msg = %s", channelType, msg);
        IKLog.info("PassThroughHandler", log);

        try {
            JSONObject json = new JSONObject(msg);
            final String task_id = json.optString("taskid");
            if (TextUtils.isEmpty(task_id)) {
                IKLog.error("PassThroughHandler","收到透传消息, task is empty");
                return;
            } else if(handledTaskIds.contains(task_id)) {
                IKLog.error("PassThroughHandler","收到重复的透传消息~:" + task_id);
                return;
            }
            // The id is recorded before reporting and delivery, so a second copy arriving
            // meanwhile is already treated as a duplicate.
            handledTaskIds.add(task_id);

            String channel = channelName(channelType);
            PushReporter.reportPushArrive(context, channel, json);

            // Listeners run later on the main looper; the listener list is fetched when the
            // runnable runs, not when the message arrives.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<PushListener> pushList = CommSdk.getInstance().getPushList();
                    for (PushListener listener : pushList) {
                        listener.onMessageOpened(context, channelType, json);
                    }
                }
            });
        } catch (JSONException e) {
            // Malformed JSON is logged and swallowed; no task id is recorded, so resending the
            // same text fails the same way.
            e.printStackTrace();
            IKLog.error("PassThroughHandler","收到透传消息解析失败~ " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the number as text; for example, 3 becomes "3".
     */
    public static String channelName(int channelType) {
        return String.valueOf(channelType);
    }
}
