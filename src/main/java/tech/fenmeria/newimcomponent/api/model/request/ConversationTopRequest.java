/*
 * Target id and conversation type, plus an integer topSign value.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class ConversationTopRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
    public int topSign;
}
