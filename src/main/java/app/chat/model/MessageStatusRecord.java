/*
 * Records a change of message status, such as recall state, for the cache. The single factory
 * copies a MessageStatus and stamps the current session uid into hostUid.
 */
package app.chat.model;

import com.google.gson.annotations.SerializedName;

import app.im.model.MessageStatus;
import im.core.ImUserSession;

/**
 * 消息状态变更表
 */
public class MessageStatusRecord {

    @SerializedName("msg_id")
    public long messageId;

    @SerializedName("conversation_type")
    public int conversationType;

    @SerializedName("target_id")
    public long targetId;

    @SerializedName("create_time")
    public long createTime;

    @SerializedName("version_id")
    public long versionId;

    @SerializedName("recall_status")
    public int recallStatus;

    public long hostUid;

    public long autoId;

    /**
     * targetId comes from the caller rather than from the status object. Unlike the other record
     * types, no JSON copy of the source is kept.
     */
    public static MessageStatusRecord fromNWMsgStatusEntity(MessageStatus status, long targetId) {
        MessageStatusRecord onlineStatusItem = new MessageStatusRecord();
        onlineStatusItem.conversationType = status.conversationType;
        onlineStatusItem.createTime = status.createTime;
        onlineStatusItem.targetId = targetId;
        onlineStatusItem.versionId = status.versionId;
        onlineStatusItem.messageId = status.messageId;
        onlineStatusItem.recallStatus = status.recallStatus;
        onlineStatusItem.hostUid = ImUserSession.getInstance().getCurrentUid();
        return onlineStatusItem;
    }

}
