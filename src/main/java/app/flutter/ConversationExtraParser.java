/*
 * Reads target_id, conversation_type and an opaque extra value from a Flutter call and copies them
 * onto a ConversationQueryRequest without checks.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.ConversationQueryRequest;

public class ConversationExtraParser {

    public static ConversationQueryRequest parse(MethodCall call){

        Object object = call.argument("extra");
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        // conversation_type is unboxed from an Integer, so a missing key throws
        // NullPointerException.
        int conversation_type = call.argument("conversation_type");

        ConversationQueryRequest model = new ConversationQueryRequest();
        model.targetId = target_id;
        model.conversationType = conversation_type;
        model.extra = object;
        return model;
    }
}
