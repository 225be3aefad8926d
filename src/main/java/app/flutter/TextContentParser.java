/*
 * Copies target_id, conversation_type and a text content string from a Flutter call onto a
 * TextConversationRequest.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.TextConversationRequest;

public class TextContentParser {

    public static TextConversationRequest parse(MethodCall call){
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        int conversation_type = call.argument("conversation_type");
        // content is stored as given and is null when the key is absent, whereas conversation_type
        // must be present or unboxing throws.
        String content = call.argument("content");

        TextConversationRequest textConversationRequest = new TextConversationRequest();
        textConversationRequest.targetId = target_id;
        textConversationRequest.conversationType = conversation_type;
        textConversationRequest.content = content;
        return textConversationRequest;
    }
}
