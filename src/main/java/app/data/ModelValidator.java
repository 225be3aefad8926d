/*
 * Checks chat call arguments (a uid above 0 with conversation type 1 or 2, plus per-call values)
 * and checks conversation and message objects for positive ids. Methods named invalid-something
 * return true on bad input, while isValid-something return true on good input. Each
 * invalid-something check other than invalidTarget calls invalidTarget first, and invalidTarget
 * logs on its own, so a bad target can produce two error lines. Failures are logged and returned,
 * not thrown.
 */
package app.data;

import android.text.TextUtils;

import app.chat.model.ChatMessageRecord;
import app.chat.model.ConversationRecord;
import app.chat.model.MessageStatusRecord;
import app.im.callback.ProgressCallback;
import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.log2.IKLog;
import json.adapter.JsonUtils;

public class ModelValidator {

    /**
     * Returns false only for a valid target with a status of exactly 0 or 1; for example, uid 5,
     * type 1 and status 2 return true.
     */
    public static boolean invalidNotificationStatus(long uid, int conversationType, long notificationStatus) {
        if (!invalidTarget(uid, conversationType) && (notificationStatus == 0 || notificationStatus == 1)) {
            return false;
        } else {
            IKLog.error("NWIMSDK", "⚠️⚠️⚠️⚠️⚠️⚠️ invalid parameters! notificationStatus = %s", notificationStatus);
        }
        return true;
    }

    /**
     * 校验会话置顶状态
     */
    public static boolean invalidTopSign(long uid, int conversationType, long top) {
        // Same shape as the notification check: only 0 or 1 passes, on top of a valid target.
        if (!invalidTarget(uid, conversationType) && (top == 0 || top == 1)) {
            return false;
        } else {
            IKLog.error("NWIMSDK", "⚠️⚠️⚠️⚠️⚠️⚠️ invalid parameters! topSign = %s", top);
        }
        return true;
    }

    public static <T extends Conversation<?, ?>> boolean isValidConversation(T conversation) {
        // A null conversation fails without logging; only a non-null one with versionId 0 or below
        // has its content dumped as JSON to the error log.
        boolean isInvalid = (conversation == null) || conversation.versionId <= 0;
        if (isInvalid) {
            if (conversation != null) {
                IKLog.error("NWIMSDK", "[Conversations] 会话原始数据:" + JsonUtils.toJson(conversation));
            }
            return false;
        }
        return true;
    }

    public static boolean isValidConversationRecord(ConversationRecord conversation) {
        boolean isInvalid = (conversation == null) || conversation.versionId <= 0;
        if (isInvalid) {
            if (conversation != null) {
                IKLog.error("NWIMSDK", "[Conversations] 会话原始数据:" + JsonUtils.toJson(conversation));
            }
            return false;
        }
        return true;
    }

    public static boolean invalidMessageId(long uid, int conversationType, long messageId) {
        // An id of 0 counts as invalid, just like a negative id.
        if (!invalidTarget(uid, conversationType) && messageId > 0) {
            return false;
        } else {
            IKLog.error("NWIMSDK", "⚠️⚠️⚠️⚠️⚠️⚠️ invalid parameters! messageId = %s", messageId);
        }
        return true;
    }

    public static boolean isValidMessage(MessageStatusRecord messageObj) {
        // Both ids must be above 0; short-circuiting keeps a null object from reaching the field
        // reads. The entity and record variants below apply the same rule.
        boolean isInvalid = (messageObj == null) || messageObj.versionId <= 0 || messageObj.messageId <= 0;
        if (isInvalid) {
            if (messageObj != null) {
                IKLog.error("NWIMSDK", "[msg] 消息原始数据:" + JsonUtils.toJson(messageObj));
            }

            return false;
        }
        return true;
    }

    public static <T extends ChatMessage<?>> boolean isValidMessageEntity(T messageObj) {
        boolean isInvalid = (messageObj == null) || messageObj.versionId <= 0 || messageObj.messageId <= 0;
        if (isInvalid) {
            if (messageObj != null) {
                IKLog.error("NWIMSDK", "[msg] 消息原始数据:" + JsonUtils.toJson(messageObj));
            }

            return false;
        }
        return true;
    }

    public static  boolean isValidMessageRecord(ChatMessageRecord messageObj) {
        boolean isInvalid = (messageObj == null) || messageObj.versionId <= 0 || messageObj.messageId <= 0;
        if (isInvalid) {
            if (messageObj != null) {
                IKLog.error("NWIMSDK", "[msg] 消息原始数据:" + JsonUtils.toJson(messageObj));
            }

            return false;
        }
        return true;
    }

    /**
     * Returns true when the caller should stop. On a bad target, the callback's onUpdate receives
     * -1001, the text and the original msg, so the callback must be non-null in that case.
     */
    public static <T extends ChatMessage<?>> boolean rejectInvalidCall(long uid, int conversationType, ProgressCallback<T> callback, T msg) {
        if (invalidTarget(uid, conversationType)) {
            callback.onUpdate(-1001, "invalid parameters", msg);
            return true;
        }
        return false;
    }

    public static boolean invalidDraft(long uid, int conversationType, String draft) {
        // TextUtils.isEmpty treats null and "" alike, so an empty draft is rejected.
        if (!invalidTarget(uid, conversationType) && !TextUtils.isEmpty(draft)) {
            return false;
        } else {
            IKLog.error("NWIMSDK", "⚠️⚠️⚠️⚠️⚠️⚠️ invalid parameters! draft = %s", draft);
        }
        return true;
    }

    public static <T extends ChatMessage<?>> boolean invalidTarget(long uid, int conversationType) {
        // A uid of 0 or a type of 3 each returns true and logs both values.
        if (uid > 0 && (conversationType == 1 || conversationType == 2)) {
            return false;
        } else {
            IKLog.error("NWIMSDK", "⚠️⚠️⚠️⚠️⚠️⚠️ invalid parameters! targetId = %s ,conversationType = %s", uid, conversationType);
        }
        return true;
    }
}
