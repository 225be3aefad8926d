/*
 * Builds a plain text notification from an AppInfo. create asks PushUtils for a pending intent
 * and, only if one comes back, buildNotification fills a NotificationCompat builder whose channel
 * id, title, text and ticker are read from AppInfo fields. The small icon is the application icon
 * from ApplicationInfo, read once in the constructor and reused for every notification.
 */
package tech.fenmeria.comm.push.notify.factory;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util3.PushUtils;

import app.notification.NotificationFactory;

import report2.AppInfo;

/**
 * Default notification factory, provide a simple text notification view
 *
 * @see  notification.NotificationFactory
 */
public class TextNotificationFactory implements NotificationFactory {

  /**
   * Resource id of the application icon, or 0 when it could not be read; 0 makes buildNotification
   * skip setSmallIcon.
   */
  public final int iconResId;

  public TextNotificationFactory(Context context) {
    // 提取 APP 图标
    iconResId = getAppIcon(context);
  }

  public static int getAppIcon(Context context) {
    String pkg = context.getPackageName();
    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
      return ai.icon;
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any failure, such as the package not being found, yields 0 instead of an exception.
      return 0;
    }
  }

  @Override
  public Notification create(Context context, AppInfo appInfo) {
    PendingIntent pendingIntent = PushUtils.createPushIntent(context,
        appInfo.getUserId(), appInfo.getLevel());
    // No intent means no notification: null is returned and nothing is built.
    if (pendingIntent == null) {
      return null;
    }
    return buildNotification(context, pendingIntent, appInfo);
  }


  /**
   * 构造 Notification
   */
  public final Notification buildNotification(Context context, PendingIntent pendingIntent, AppInfo appInfo) {
    // The builder's channel id comes from the device id field, which InKePushLoader fills from the
    // body's channel_id.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, appInfo.getDeviceId())
        .setContentTitle(appInfo.getAppId())
        .setContentText(appInfo.getSdkVersion())
        .setPriority(1)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true);
    // The ticker is set only when the token field is non-empty.
    if (!TextUtils.isEmpty(appInfo.getToken())) {
      builder.setTicker(appInfo.getToken());
    }
    // With an icon id of 0 no small icon is set on the builder.
    if (iconResId != 0) {
      builder.setSmallIcon(iconResId);
    }
    return builder.build();
  }


}
