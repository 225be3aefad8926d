/*
 * Initializes the communication SDK with a host callback that turns each builder item into an
 * Android notification channel group and one channel inside it. Item fields map as key to group
 * id, value to group name, category to channel id, label to channel name, and priority to
 * importance. Null items and items with any empty id or name are skipped, the latter with an error
 * log. The host's enabled check is delegated to PushPermissionPolicy.
 */
package notification;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import app.comm.CommSdk;
import app.comm.NotificationHost;
import app.comm.PushPermissionPolicy;
import app.comm.RequestBuilder;
import app.log2.IKLog;

/**
 * 通知消息渠道设置
 */
public class NotificationChannelSetup {

    /**
     * appContext must be an Application instance, or the cast throws ClassCastException. builder
     * is captured, and its items are read each time setupNotificationChannel runs, not here.
     */
    public static void setupChannels(Context appContext, RequestBuilder builder) {
        CommSdk.getInstance().init((Application) appContext, new NotificationHost() {

            @Override
            public void setupNotificationChannel(NotificationManager notificationManger) {
                List<RequestBuilder.Param> list = builder.getItems();
                StringBuilder sb = new StringBuilder();
                String  groupId;
                String groupName;
                String channelId;
                String channelName;
                int importance;
                for (RequestBuilder.Param param : list) {
                    if(null == param){
                        continue;
                    }
                    groupName = param.value;
                    channelName = param.label;
                    groupId = param.key;
                    channelId = param.category;
                    importance = param.priority;
                    if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName)
                            || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName)) {
                        // One buffer is reused across items, so it is emptied before building each
                        // error message.
                        sb.delete(0, sb.length());
                        sb.append("通知消息参数配置不能为空值：")
                                .append("groupId = ").append(groupId)
                                .append(", groupName = ").append(groupName)
                                .append(", channelId = ").append(channelId)
                                .append(", channelName = ").append(channelName);
                        IKLog.error("NoticeHub", sb.toString());
                        continue;
                    }
                    // Android treats creating a group with an existing id as an update, so items
                    // sharing a group id all end up in one group.
                    NotificationChannelGroup notificationGroup = new NotificationChannelGroup(groupId, groupName);
                    notificationManger.createNotificationChannelGroup(notificationGroup);

                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                    // The group is set before registration so the channel is created already
                    // linked to the group made just above.
                    channel.setGroup(groupId);
                    notificationManger.createNotificationChannel(channel);
                }
            }

            @Override
            public boolean isNotificationEnabled() {
                return PushPermissionPolicy.isAllowed(this);
            }
        });
    }
}
