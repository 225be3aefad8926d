/*
 * Copies target_id and conversation_type from a Flutter call onto a ConversationClearRequest.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.ConversationClearRequest;

public class ConversationTypeParser {

    public static ConversationClearRequest parse(MethodCall call){
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        // conversation_type must arrive as an Integer; a missing key fails with
        // NullPointerException on unboxing.
        int conversation_type = call.argument("conversation_type");

        ConversationClearRequest model = new ConversationClearRequest();
        model.targetId = target_id;
        model.conversationType = conversation_type;
        return model;
    }
}
