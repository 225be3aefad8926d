/*
 * Typed content, a custom type code and a conversation target; it is not a BaseRequest, so it has
 * no extra field.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.message.MessageContent;

public class CustomContentRequest<C extends MessageContent> {

    public long targetId;
    public int conversationType;
    public C content;
    public int customContentType;
}
