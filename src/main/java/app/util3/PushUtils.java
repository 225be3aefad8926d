/*
 * Helpers used around push delivery: building the PendingIntent that opens PushDispatcher with the
 * raw payload, checking notification channel ids, foreground state and device ids, and posting a
 * notification built from AppInfo. Channel problems go through logError, which throws when Logger
 * is enabled and only logs otherwise.
 */
package app.util3;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import app.imageload.HttpBitmapLoader;
import app.log.Logger;
import app.log2.IKLog;
import app.notification.NotificationBuilder;
import report2.AppInfo;
import tech.fenmeria.comm.push.exception.NotificationConfigException;
import tech.fenmeria.comm.push.platform.inke.PushDispatcher;

public class PushUtils {

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and extras don't count
     * in that match, so two pushes with the same requestCode share one intent carrying the later
     * data. FLAG_IMMUTABLE is added only from API 23, where it exists.
     */
    public static PendingIntent createPushIntent(Context context, String data, int requestCode) {
        Intent intent = new Intent(context, PushDispatcher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", data);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return pendingIntent;
    }


    public static void checkChannelId(Context context, String channelId, String rawData) {
        // An empty id is reported and returns early; otherwise the id must name a channel already
        // registered with the notification manager.
        if (TextUtils.isEmpty(channelId)) {
            logError("channel_id不能为空，请检查服务推送数据，原始数据为：" + rawData);
            return;
        }
        if (NotificationManagerCompat.from(context)
                .getNotificationChannel(channelId) == null) {
            logError("channel_id为：" + channelId + "，与lubancomm或者luban_laucher初始化时配置的channel信息匹配不上");
        }
    }

    public static boolean isAppInBackground(Context context) {
        // Defaults to true, so a missing ActivityManager or process list counts as background; it
        // becomes false when any foreground-importance process lists this package.
        boolean isBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess != null && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        String[] activeProcesses = appProcess.pkgList;
                        for (String processName : activeProcesses) {
                            if (TextUtils.equals(processName, context.getPackageName())) {
                                isBackground = false;
                            }
                        }
                    }
                }
            }
        }
        return isBackground;
    }


    /**
     * With Logger enabled, a channel mistake throws NotificationConfigException and fails at once;
     * otherwise it is only written to IKLog.
     */
    public static void logError(String info) {
        if (Logger.isEnabled()) {
            throw new NotificationConfigException(info);
        } else {
            IKLog.error("LubanComm", info);
        }
    }

    public static void showNotification(Context context, AppInfo appInfo) {
        Notification notification = new NotificationBuilder(context, new HttpBitmapLoader()).create(context, appInfo);
        // appInfo.getLevel() serves as the notification id, so a later notification with the same
        // level replaces the one shown. Only failures from notify are caught; building the
        // notification happens outside the try.
        try {
            NotificationManagerCompat.from(context)
                    .notify(appInfo.getLevel(), notification);
        } catch (Exception e) {
            IKLog.error("PushUtils", "showNotification:" + e.getMessage());
        }
    }

    public static void runInThread(Runnable runnable) {
        // Starts a new thread for each call, with no pool and no handle returned.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public static boolean isEmptyDeviceId(String deviceId) {
        // True for null or empty ids and for one fixed literal id.
        return TextUtils.isEmpty(deviceId) || "000000000000000000000000000000000000".equals(deviceId);
    }

    public static boolean areNotificationsEnabled(Context context) {
        // A NoSuchMethodError at runtime is reported as notifications disabled.
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (NoSuchMethodError e) {
            return false;
        }
    }
}
