/*
 * Gson-mapped status of one message: conversation type, id, creation time, version, recall state
 * and whether it is the last message. The JSON key withdraw_status lands in recallStatus.
 */
package app.im.model;

import com.google.gson.annotations.SerializedName;

public class MessageStatus {

    @SerializedName(value = "conversation_type")
    public int conversationType;

    @SerializedName(value = "msg_id")
    public long messageId;

    @SerializedName(value = "create_time")
    public long createTime;

    @SerializedName(value = "version_id")
    public long versionId;

    @SerializedName(value = "withdraw_status")
    public int recallStatus;

    @SerializedName(value = "is_last_msg")
    public boolean isLastMsg;
}
