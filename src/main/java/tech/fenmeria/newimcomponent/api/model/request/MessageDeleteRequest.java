/*
 * A message id together with its conversation type and target id.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class MessageDeleteRequest extends BaseRequest {
    public long messageId;
    public int conversationType;
    public long targetId;
}
