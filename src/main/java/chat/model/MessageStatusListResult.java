package chat.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.im.model.MessageStatus;

/**
 * The status changes (recalls) of a conversation's messages since a version, and whether more follow.
 */
public class MessageStatusListResult {
    /**
     * Each entry is one status change, such as a recall, since the version asked for.
     */
    @SerializedName("msg_status_list")
    public List<MessageStatus> msgStatusList;
    @SerializedName("has_more")
    public boolean hasMore;
}
