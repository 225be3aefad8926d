/*
 * Gson-mapped conversation summary: target, version, flags, unread count, a snapshot of the last
 * message, display name and portrait, plus caller-typed extra and user info. The String fromJson
 * goes through RequestClient with "last_msg_type" as its selecting key, then RealDataFiller fills
 * lasMsgContent from the raw JSON. The JsonElement fromJson is plain Gson and does no such
 * filling.
 */
package app.im.model;

import app.data.RequestClient;
import app.util7.GsonProvider;
import app.im.message.MessageContent;
import app.im.sdk.RealDataFiller;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Conversation<Extra, userType> extends ExtraWrapper<Extra> {

    @SerializedName(value = "target_id")
    public long targetId;

    @SerializedName(value = "version_id")
    public long versionId;

    @SerializedName(value = "conversation_type")
    public int conversationType;

    @SerializedName(value = "update_time")
    public long updateTime;

    @SerializedName(value = "top_sign")
    public int topSign;

    @SerializedName(value = "del_status")
    public int delStatus;

    @SerializedName(value = "unread_count")
    public int unreadCount;

    @SerializedName(value = "last_msgid")
    public long lastMsgId;

    @SerializedName(value = "last_msg_type")
    public int lastMsgContentType;

    @SerializedName(value = "last_msg_content")
    public MessageContent lasMsgContent;

    @SerializedName(value = "last_msg_sender")
    public long lastMsgSenderId;

    @SerializedName(value = "last_msg_status")
    public int lastMsgStatus;

    @SerializedName(value = "last_msg_is_withdraw")
    public boolean lastMsgRecalled;

    @SerializedName(value = "last_msg_sender_nick")
    public String lastMsgNickName;

    @SerializedName(value = "undisturbed_sign")
    public int notificationStatus;

    @SerializedName(value = "is_last_msg_local")
    public boolean isLastMsgLocal;

    @SerializedName(value = "conversation_name")
    public String conversationName;

    @SerializedName(value = "conversation_portrait")
    public String conversationPortrait;

    @SerializedName(value = "target_user_info")
    public userType userInfo;


    /**
     * draft is the one field here without a SerializedName annotation.
     */
    public String draft;

    @SerializedName(value = "remind_info")
    public RemindInfo remindInfo;

    /**
     * Catches every exception, prints it and returns null. A null result from request fails on the
     * lasMsgContent read and ends the same way.
     */
    public static <T extends Conversation<?, ?>> T fromJson(final String jsonStr, final Class<T> clazz) {
        try {
            final T conversation = RequestClient.getInstance().request(jsonStr, clazz, clazz, "last_msg_type");
            RealDataFiller.fillLastMsgContent(jsonStr, conversation.lasMsgContent);
            return conversation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * lasMsgContent is not filled here, so it holds only what Gson itself made of
     * last_msg_content; failures also yield null.
     */
    public static <T extends Conversation<?, ?>> T fromJson(final JsonElement json, final Class<T> clazz) {
        try {
            final T conversation = GsonProvider.getGson().fromJson(json, clazz);
            return conversation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
