package app.comm;

import android.app.NotificationManager;

/**
 * 通信模块对通知能力的宿主抽象。
 */
public interface NotificationHost {

    /**
     * 返回通知/推送链路是否允许继续执行。
     *
     * @return true 表示允许继续。
     */
    boolean isNotificationEnabled();

    /**
     * 配置宿主的通知渠道。
     *
     * @param notificationManager 系统通知管理器。
     */
    void setupNotificationChannel(NotificationManager notificationManager);
}
