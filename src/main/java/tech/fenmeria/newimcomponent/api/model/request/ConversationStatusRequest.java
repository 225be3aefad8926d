/*
 * Target id and conversation type code, with the extra field from BaseRequest.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class ConversationStatusRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
}
