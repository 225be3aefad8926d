/*
 * Copies target_id, conversation_type and top_status from a Flutter call onto a
 * ConversationTopRequest.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTopRequest;

public class TopStatusParser {

    public static ConversationTopRequest parse(MethodCall call){
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        int conversation_type = call.argument("conversation_type");
        // top_status is stored in the request's topSign field. Like conversation_type, it is
        // unboxed from Integer, so a missing key makes parse throw.
        int top_status = call.argument("top_status");

        ConversationTopRequest model = new ConversationTopRequest();
        model.targetId = target_id;
        model.conversationType = conversation_type;
        model.topSign = top_status;
        return model;
    }
}
