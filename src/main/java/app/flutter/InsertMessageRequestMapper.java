/*
 * Maps a Flutter call carrying a custom-content message onto an instance of itself. The class
 * extends CustomContentRequest<MessageContent>, and parse fills the inherited content,
 * customContentType, conversationType and targetId fields, wrapping the raw content map in a
 * RealDataMessage.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import app.im.message.MessageContent;
import app.im.sdk.RealDataMessage;
import tech.fenmeria.newimcomponent.api.model.request.CustomContentRequest;

public class InsertMessageRequestMapper extends CustomContentRequest<MessageContent> {

    public static InsertMessageRequestMapper parse(MethodCall call) {

        int content_type = call.argument("content_type");
        Map content = call.argument("content");
        int conversation_type = call.argument("conversation_type");
        Long target_id = NumberConverter.toLong( call.argument("target_id"));

        RealDataMessage message = new RealDataMessage();
        message.realDataContent = content;

        InsertMessageRequestMapper mapper = new InsertMessageRequestMapper();
        mapper.content = message;
        mapper.customContentType = content_type;
        mapper.conversationType = conversation_type;
        // A null target_id falls back to 0 instead of failing on unboxing.
        mapper.targetId = target_id == null ?0:target_id;
        return mapper;
    }
}
