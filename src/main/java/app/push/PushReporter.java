/*
 * Sends push analytics events through IKTracker for a click, an arrival and the current
 * notification permission. Click and arrival build near-identical records from the push JSON's
 * taskid, timestamp and agg_type fields, then add the local time, push type, whether notifications
 * are enabled and device build details. They differ only in record class, is_notify value and
 * event name. Fields missing from the JSON become empty strings through optString.
 */
package app.push;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import push.model.PushMessageInfo;
import push.model.PushMessageMeta;
import push.model.PushStatus;

import app.tracker.IKTracker;

import app.util3.PushUtils;

public class PushReporter {

    public static void reportPushClick(Context context, JSONObject msgJson, String pushType) {
        PushMessageMeta pushMessageMeta = new PushMessageMeta();
        pushMessageMeta.task_id = msgJson.optString("taskid");
        // timestamp is the local reporting time in milliseconds, while msg_timestamp is copied
        // from the message itself.
        pushMessageMeta.timestamp = String.valueOf(System.currentTimeMillis());
        pushMessageMeta.msg_timestamp = msgJson.optString("timestamp");
        pushMessageMeta.agg_type = msgJson.optString("agg_type");
        pushMessageMeta.push_type = pushType;
        // is_notify is 1 for clicks and 0 for arrivals.
        pushMessageMeta.is_notify = 1;
        pushMessageMeta.notify_enabled = PushUtils.areNotificationsEnabled(context) ? 1 : 0;
        pushMessageMeta.brand = Build.BRAND;
        pushMessageMeta.model = Build.MODEL;
        pushMessageMeta.build_incremental = Build.VERSION.INCREMENTAL;
        IKTracker.getInstance().trackWithType(pushMessageMeta, "lb_push_click", "action", false);
    }

    public static void reportPushArrive(Context context, String pushType, JSONObject dataJson) {
        PushMessageInfo pushMessageInfo = new PushMessageInfo();
        pushMessageInfo.task_id = dataJson.optString("taskid");
        pushMessageInfo.timestamp = String.valueOf(System.currentTimeMillis());
        pushMessageInfo.msg_timestamp = dataJson.optString("timestamp");
        pushMessageInfo.agg_type = dataJson.optString("agg_type");
        pushMessageInfo.push_type = pushType;
        pushMessageInfo.is_notify = 0;
        pushMessageInfo.notify_enabled = PushUtils.areNotificationsEnabled(context) ? 1 : 0;
        pushMessageInfo.brand = Build.BRAND;
        pushMessageInfo.model = Build.MODEL;
        pushMessageInfo.build_incremental = Build.VERSION.INCREMENTAL;
        IKTracker.getInstance().trackWithType(pushMessageInfo, "lb_push_arrive", "action", false);
    }

    /**
     * Reads the notification permission at call time and reports it as on or off under
     * push_switch_moni.
     */
    public static void reportPushSwitch(Context context) {
        PushStatus pushStatus = new PushStatus();
        pushStatus.status = PushUtils.areNotificationsEnabled(context) ? "on" : "off";
        IKTracker.getInstance().trackWithType(pushStatus, "push_switch_moni", "action", false);
    }
}
