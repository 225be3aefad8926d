/*
 * Turns a Conversation, or its JSON form, into a cache record that exposes selected fields as
 * columns and keeps the whole source as JSON in originDataString. Both factories stamp hostUid
 * from the current session. fromConversationItem copies the fields by hand, while fromJson lets
 * Gson map the snake_case keys named in @SerializedName.
 */
package app.chat.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.util7.GsonProvider;

import app.im.model.Conversation;
import im.core.ImUserSession;

/**
 * Cache entity to wrap up the original {@link Conversation}
 */
public class ConversationRecord {

    @SerializedName("target_id")
    public long targetId;

    @SerializedName("conversation_type")
    public int conversationType;

    @SerializedName("update_time")
    public long updateTime;

    @SerializedName("version_id")
    public long versionId;

    @SerializedName("undisturbed_sign")
    public int undisturbedSign;

    @SerializedName("top_sign")
    public int topSign;

    @SerializedName("unread_count")
    public int unreadCount;

    public String draft;

    public boolean isLastMsgLocal;

    public String originDataString;

    public long autoId;

    public long hostUid;

    public static ConversationRecord fromConversationItem(Conversation<?, ?> item) {
        ConversationRecord cache = new ConversationRecord();
        cache.hostUid = ImUserSession.getInstance().getCurrentUid();
        cache.targetId = item.targetId;
        cache.conversationType = item.conversationType;
        cache.updateTime = item.updateTime;
        cache.unreadCount = item.unreadCount;
        cache.versionId = item.versionId;
        cache.isLastMsgLocal = item.isLastMsgLocal;
        cache.topSign = item.topSign;
        // The source's notificationStatus is stored in the undisturbed_sign column.
        cache.undisturbedSign = item.notificationStatus;
        cache.draft = item.draft;
        cache.originDataString = GsonProvider.getGson().toJson(item);
        return cache;
    }

    public static ConversationRecord fromJson(JsonElement json) {
        Gson gson = GsonProvider.getGson();
        ConversationRecord cache = gson.fromJson(json, ConversationRecord.class);
        // Re-serializes the parsed tree, so originDataString holds the JSON text as Gson writes
        // it, not the caller's exact formatting.
        cache.originDataString = GsonProvider.getGson().toJson(json);
        cache.hostUid = ImUserSession.getInstance().getCurrentUid();
        return cache;
    }

}
