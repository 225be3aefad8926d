package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.MessageQueryRequest;

public class MessageSequenceParser {

    /**
     * All three ids are read the same way. conversation_type must be present and fit in an int.
     */
    public static MessageQueryRequest parse(MethodCall call){

        long target_id = NumberConverter.toLong( call.argument("target_id") );
        long message_id = NumberConverter.toLong( call.argument("message_id") );
        long sequence_id = NumberConverter.toLong( call.argument("sequence_id") );
        int conversation_type = call.argument("conversation_type");
        MessageQueryRequest model = new MessageQueryRequest();
        model.setTargetId(target_id);
        model.setMessageId(message_id);
        model.setSequenceId(sequence_id);
        model.setConversationType(conversation_type);
        return model;
    }
}
