/*
 * Target id and conversation type code; same shape as the other conversation requests.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class ConversationInfoRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
}
