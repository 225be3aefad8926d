/*
 * Carries a target id and conversation type code, plus the inherited extra.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class ConversationDeleteRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
}
