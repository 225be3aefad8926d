/*
 * Target id, conversation type and a text content string.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class TextConversationRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
    public String content;
}
