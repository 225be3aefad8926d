/*
 * Target id, message id, sequence id and conversation type together in one request.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class MessageQueryRequest extends BaseRequest {
    public long targetId;
    public long messageId;
    public long sequenceId;
    public int conversationType;
}
