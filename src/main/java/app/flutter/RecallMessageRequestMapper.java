/*
 * Builds a MessageDeleteRequest that names one message by the target_id, message_id and
 * conversation_type taken from a Flutter call.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.MessageDeleteRequest;

public class RecallMessageRequestMapper {

    public static MessageDeleteRequest parse(MethodCall call) {
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        long message_id = NumberConverter.toLong( call.argument("message_id") );
        // conversation_type is unboxed from Integer, so a missing or non-integer value makes parse
        // throw before any request is built.
        int conversation_type = call.argument("conversation_type");

        MessageDeleteRequest messageDeleteRequest = new MessageDeleteRequest();
        messageDeleteRequest.targetId = target_id;
        messageDeleteRequest.messageId = message_id;
        messageDeleteRequest.conversationType = conversation_type;
        return messageDeleteRequest;
    }
}
