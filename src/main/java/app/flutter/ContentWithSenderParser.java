/*
 * Builds a ContentTargetRequest for a custom-content message sent to a target id. The raw content
 * map is wrapped in a RealDataMessage and passed with its numeric content type, the extra payload
 * and the sender's uid, nick and portrait from sender_info.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import app.im.message.MessageContent;
import app.im.sdk.RealDataMessage;
import tech.fenmeria.newimcomponent.api.model.request.ContentTargetRequest;

/**
 * Custom content message request mapper.
 */
public class ContentWithSenderParser {
    public static ContentTargetRequest<MessageContent> parse(MethodCall call) {

        Map content = call.argument("content");
        int content_type = call.argument("content_type");

        long target_id = NumberConverter.toLong( call.argument("target_id") );
        Object extra =  call.argument("extra");
        Map<String, Object> sender_info = call.argument("sender_info");

        // sender_info must be present, since a missing map throws NullPointerException here; a
        // missing nick or portrait just becomes null.
        long uid = NumberConverter.toLong( sender_info.get("uid") );
        String nick = (String) sender_info.get("nick");
        String portrait = (String) sender_info.get("portrait");

        RealDataMessage message = new RealDataMessage();
        message.realDataContent = content;

        ContentTargetRequest.ContentTargetBuilder<MessageContent> messageBuilder = new ContentTargetRequest.ContentTargetBuilder();
        messageBuilder.content(message,content_type);
        messageBuilder.targetId(target_id);
        messageBuilder.extra(extra);
        messageBuilder.senderInfo(uid,nick,portrait);
        return messageBuilder.build();
    }
}
