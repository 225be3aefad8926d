/*
 * Identifies a conversation by target id and conversation type, under the same JSON keys
 * Conversation uses.
 */
package app.im.model;

import com.google.gson.annotations.SerializedName;

/**
 * 会话 key
 */
public class ConversationKey {
    @SerializedName(value = "conversation_type")
    public int conversationType;

    @SerializedName(value = "target_id")
    public long targetId;

    /**
     * Takes targetId first, the reverse of field order.
     */
    public ConversationKey(long targetId, int conversationType) {
        this.targetId = targetId;
        this.conversationType = conversationType;
    }
}
