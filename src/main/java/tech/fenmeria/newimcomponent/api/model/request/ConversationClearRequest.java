/*
 * Plain parameter holder: a target id plus a conversation type code.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class ConversationClearRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
}
