/*
 * NotificationHost policy that reports notifications as always enabled and does nothing to set up
 * a notification channel.
 */
package app.pritedex;

import android.app.NotificationManager;

import app.comm.NotificationHost;

/** 默认通知策略 */
public class DefaultNotifyPolicy implements NotificationHost {

    @Override
    public boolean isNotificationEnabled() {
        // 默认全部允许
        return true;
    }

    @Override
    public void setupNotificationChannel(NotificationManager manager) {
        // 默认不做额外设置
    }
}
