/*
 * Builds a TextMessageRequest for a one-to-one text message. The content and extra payload are
 * taken directly, and uid, nick and portrait are unpacked from the sender and receiver maps for
 * the builder.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.TextMessageRequest;

/**
 * send p2p text message mapper.
 */
public class TextP2PParser {

    public static TextMessageRequest parse(MethodCall call){
        String content = call.argument("content");

        Object extra =  call.argument("extra");

        Map<String, Object> sender = call.argument("sender");
        Map<String, Object> receiver = call.argument("receiver");

        // Both maps are required, since a missing one throws NullPointerException at its first
        // get. Each uid arrives as Integer or Long depending on its size.
        long receiver_uid = NumberConverter.toLong( receiver.get("uid") );
        String receiver_nick = (String) receiver.get("nick");
        String receiver_portrait = (String) receiver.get("portrait");

        long sender_uid = NumberConverter.toLong( sender.get("uid") );
        String sender_nick = (String) sender.get("nick");
        String sender_portrait = (String) sender.get("portrait");

        TextMessageRequest.TextMessageBuilder builder = new TextMessageRequest.TextMessageBuilder();
        builder.content(content);
        builder.extra(extra);
        builder.receiverInfo(receiver_uid,receiver_nick,receiver_portrait);
        builder.senderInfo(sender_uid,sender_nick,sender_portrait);
        return builder.build();
    }
}
