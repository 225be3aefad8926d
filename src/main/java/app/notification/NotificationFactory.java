/*
 * Builds a Notification from an AppInfo; NotificationBuilder may return null.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;

import report2.AppInfo;

public interface NotificationFactory {
    Notification create(Context context, AppInfo appInfo);
}
