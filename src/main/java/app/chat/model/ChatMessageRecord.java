/*
 * Builds flat cache records of chat messages, either from a ChatMessage object or from JSON text
 * or trees. Each factory copies the key fields into public columns and keeps the full source as
 * JSON in originDataString. Each factory also stamps hostUid with the uid of the session that is
 * current at call time, so a record belongs to whoever was logged in when it was made.
 */
package app.chat.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.util7.GsonProvider;

import app.im.model.ChatMessage;
import im.core.ImUserSession;

/**
 * 把原有的 {@link app.im.model.ChatMessage} 转为缓存实体。
 */
public class ChatMessageRecord {

    @SerializedName("msg_id")
    public long messageId;

    @SerializedName("conversation_type")
    public int conversationType;

    @SerializedName("target_id")
    public long targetId;

    @SerializedName("create_time")
    public long createTime;

    @SerializedName("seq_id")
    public long sequenceId;

    @SerializedName("version_id")
    public long versionId;

    public boolean isLocal;

    public long hostUid;

    public String originDataString;

    public long autoId;

    public static ChatMessageRecord fromChatMsgEntity(ChatMessage<?> message) {
        ChatMessageRecord chatMsgRecord = new ChatMessageRecord();
        chatMsgRecord.hostUid = ImUserSession.getInstance().getCurrentUid();
        chatMsgRecord.messageId = message.messageId;
        chatMsgRecord.conversationType = message.conversationType;
        chatMsgRecord.targetId = message.targetId;
        chatMsgRecord.createTime = message.createTime;
        chatMsgRecord.sequenceId = message.sequenceId;
        chatMsgRecord.versionId = message.versionId;
        chatMsgRecord.isLocal = message.isLocal;
        chatMsgRecord.originDataString = GsonProvider.getGson().toJson(message);
        return chatMsgRecord;
    }

    public static ChatMessageRecord fromJson(JsonElement json) {
        Gson gson = GsonProvider.getGson();
        ChatMessageRecord chatMsgRecord = gson.fromJson(json, ChatMessageRecord.class);
        // The uid is set after parsing, so any hostUid present in the JSON is overwritten by the
        // current session's uid.
        chatMsgRecord.hostUid = ImUserSession.getInstance().getCurrentUid();
        chatMsgRecord.originDataString = GsonProvider.getGson().toJson(json);
        return chatMsgRecord;
    }

    public static ChatMessageRecord fromJson(String jsonString) {
        Gson gson = GsonProvider.getGson();
        ChatMessageRecord chatMsgRecord = gson.fromJson(jsonString, ChatMessageRecord.class);
        chatMsgRecord.hostUid = ImUserSession.getInstance().getCurrentUid();
        // Unlike the JsonElement variant, this stores the caller's text verbatim instead of
        // re-serializing a parsed tree.
        chatMsgRecord.originDataString = jsonString;
        return chatMsgRecord;
    }

}
