/*
 * Target id and conversation type, plus an integer notification status value.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class ConversationNotificationRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
    public int notificationStatus;
}
