/*
 * Gson-mapped chat message whose fields bind to snake_case JSON keys, with the sender info typed
 * by the caller through U and an extra inherited from ExtraHolder. fromJson parses through
 * RequestClient, naming "type" as the key it selects on, then has RealDataFiller fill the parsed
 * content from the same raw JSON.
 */
package app.im.model;

import app.data.RequestClient;
import app.im.message.MessageContent;
import app.im.sdk.RealDataFiller;

import com.google.gson.annotations.SerializedName;

public class ChatMessage<U> extends ExtraWrapper<Object> {
    @SerializedName(value = "msg_id")
    public long messageId;

    @SerializedName(value = "create_time")
    public long createTime;

    @SerializedName(value = "target_id")
    public long targetId;

    @SerializedName(value = "owner_id")
    public long ownerId;

    @SerializedName(value = "type")
    public int contentType;

    @SerializedName(value = "content")
    public MessageContent content;

    @SerializedName(value = "seq_id")
    public long sequenceId;

    @SerializedName(value = "status")
    public int status;

    @SerializedName(value = "conversation_type")
    public int conversationType;

    @SerializedName(value = "version_id")
    public long versionId;

    @SerializedName(value = "is_sender")
    public boolean isSender;

    @SerializedName(value = "update_time")
    public long updateTime;

    @SerializedName(value = "recall_status")
    public int recallStatus;

    @SerializedName(value = "recall_time")
    public long recallTime;

    @SerializedName(value = "user_info")
    public U userInfo;

    /**
     * Unlike the other fields it has no SerializedName annotation.
     */
    public boolean isLocal = false;

    /**
     * Any exception is printed and turned into a null return, so callers must null-check. This
     * includes a NullPointerException when request returns null and msg.content is read.
     */
    public static <T extends ChatMessage<?>> T fromJson(final String jsonStr, final Class<T> clazz) {
        try {
            final T msg = RequestClient.getInstance().request(jsonStr, clazz, clazz, "type");
            RealDataFiller.fillContent(jsonStr, msg.content);
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
