/*
 * Maps a Flutter call's target_id and conversation_type onto a ConversationDeleteRequest.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.ConversationDeleteRequest;

public class ConversationParser {

    public static ConversationDeleteRequest parse(MethodCall call){
        // The Flutter standard codec sends a Dart int as Integer when it fits in 32 bits and as
        // Long otherwise, so target_id can arrive as either type.
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        int conversation_type = call.argument("conversation_type");

        ConversationDeleteRequest model = new ConversationDeleteRequest();
        model.targetId = target_id;
        model.conversationType = conversation_type;
        return model;
    }
}
