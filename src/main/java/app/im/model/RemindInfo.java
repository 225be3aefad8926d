/*
 * Gson-mapped reminder naming a sender and a message by id, sequence and version.
 */
package app.im.model;

import com.google.gson.annotations.SerializedName;

public class RemindInfo {
    @SerializedName(value = "sender_portrait")
    public String senderPortrait;

    @SerializedName(value = "seq_id")
    public long sequenceId;

    public String content;

    @SerializedName(value = "sender_id")
    public long senderId;

    @SerializedName(value = "msg_id")
    public long msgId;

    @SerializedName(value = "msg_version_id")
    public long versionId;

    @SerializedName(value = "sender_nick")
    public String senderNick;

    /**
     * type starts at -1 when constructed directly. Like content, it carries no SerializedName
     * annotation.
     */
    public int type = -1;

}
