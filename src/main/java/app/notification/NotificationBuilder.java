/*
 * Builds an Android notification from an AppInfo record. The constructor settles the small icon
 * once. create asks PushUtils for the tap PendingIntent and returns null if none is made;
 * otherwise buildNotification loads up to two bitmaps through the BitmapLoader and fills a
 * NotificationCompat builder, using getDeviceId as the channel id and getAppId as the title.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.imageload.BitmapLoader;
import app.util3.PushUtils;
import report2.AppInfo;

public class NotificationBuilder implements NotificationFactory {
    public final BitmapLoader bitmapLoader;
    /**
     * Resource id of the small icon; 0 when neither the drawable nor the app icon was found, in
     * which case no small icon is set.
     */
    public final int smallIconId;

    public NotificationBuilder(Context context, BitmapLoader commonImageConfig) {
        // getIdentifier returns 0 when the package has no drawable named lb_notify_icon, which
        // triggers the app-icon fallback.
        int identifier = context.getResources().getIdentifier("lb_notify_icon", "drawable", context.getPackageName());
        if (identifier != 0) {
            this.smallIconId = identifier;
        } else {
            this.smallIconId = getAppIconId(context);
        }
        this.bitmapLoader = commonImageConfig;
    }

    /**
     * Returns the icon resource of this app's package, or 0 if the package info lookup throws.
     */
    public static int getAppIconId(Context context) {
        ApplicationInfo applicationInfo;
        String packageName = context.getPackageName();
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
            applicationInfo = null;
        }
        if (applicationInfo != null) {
            return applicationInfo.icon;
        }
        return 0;
    }

    @Override
    public Notification create(Context context, AppInfo appInfo) {
        PendingIntent createPushIntent = PushUtils.createPushIntent(context, appInfo.getUserId(), appInfo.getLevel());
        if (createPushIntent == null) {
            return null;
        }
        return buildNotification(context, createPushIntent, appInfo);
    }

    public final Notification buildNotification(Context context, PendingIntent contentIntent, AppInfo appInfo) {
        Bitmap appIcon = TextUtils.isEmpty(appInfo.getAppName()) ? null : this.bitmapLoader.loadBitmap(appInfo.getAppName());
        Bitmap userIcon2 = TextUtils.isEmpty(appInfo.getRegion()) ? null : bitmapLoader.loadBitmap(appInfo.getRegion());
        String content = appInfo.getToken();
        // Priority 1 is NotificationCompat.PRIORITY_HIGH, and auto-cancel removes the notification
        // once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, appInfo.getDeviceId()).setContentTitle(appInfo.getAppId()).setContentText(appInfo.getSdkVersion()).setPriority(1).setContentIntent(contentIntent).setAutoCancel(true);
        if (!TextUtils.isEmpty(content)) {
            builder.setTicker(content);
        }
        int i = this.smallIconId;
        if (i != 0) {
            builder.setSmallIcon(i);
        }
        // The region bitmap becomes the large icon only when no appName bitmap loaded. When both
        // load, the appName bitmap wins and also becomes the expanded big picture, and
        // bigLargeIcon(null) hides the large icon in the expanded view.
        if (userIcon2 != null && appIcon == null) {
            builder.setLargeIcon(userIcon2);
        }
        if (appIcon != null) {
            builder.setLargeIcon(appIcon);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon((Bitmap) null).bigPicture(appIcon));
        }
        return builder.build();
    }
}
