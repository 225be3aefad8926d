/*
 * Copies target_id, message_id, sequence_id and conversation_type from a Flutter call onto a
 * MessageQueryRequest.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.MessageQueryRequest;

public class MessageSequenceParser {

    public static MessageQueryRequest parse(MethodCall call){

        // The three id values go through NumberConverter.toLong because the codec sends a Dart int
        // as Integer when it fits in 32 bits and as Long otherwise.
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        long message_id = NumberConverter.toLong( call.argument("message_id") );
        long sequence_id = NumberConverter.toLong( call.argument("sequence_id") );
        int conversation_type = call.argument("conversation_type");
        MessageQueryRequest model = new MessageQueryRequest();
        model.targetId = target_id;
        model.messageId = message_id;
        model.sequenceId = sequence_id;
        model.conversationType = conversation_type;
        return model;
    }
}
