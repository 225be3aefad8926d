/*
 * Plain holder of a target id and an integer conversation type.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class ConversationQueryRequest extends BaseRequest {
    public long targetId;
    public int conversationType;
}
