/*
 * Carries a list of ConversationKey entries, plus the extra field inherited from BaseRequest.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.ConversationKey;
import java.util.List;

public class ConversationTargetsRequest extends BaseRequest {
    public List<ConversationKey> conversationTargetInfo;
}
