/*
 * Builds a ContentMessageRequest for a one-to-one custom-content message. The raw content map is
 * wrapped in a RealDataMessage and passed with its numeric content type; the extra payload and the
 * uid, nick and portrait from the sender and receiver maps fill the rest of the builder.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import app.im.message.MessageContent;
import app.im.sdk.RealDataMessage;
import tech.fenmeria.newimcomponent.api.model.request.ContentMessageRequest;

public class SendPrivateCustomRequestMapper {

    public static ContentMessageRequest<MessageContent> parse(MethodCall call){

        Map<String,Object> content = call.argument("content");
        // content_type is unboxed from Integer, so a missing key throws NullPointerException.
        int content_type = call.argument("content_type");

        Object extra =  call.argument("extra");

        Map<String, Object> sender = call.argument("sender");
        Map<String, Object> receiver = call.argument("receiver");

        long receiver_uid = NumberConverter.toLong( receiver.get("uid") );
        String receiver_nick = (String) receiver.get("nick");
        String receiver_portrait = (String) receiver.get("portrait");

        long sender_uid = NumberConverter.toLong( sender.get("uid") );
        String sender_nick = (String) sender.get("nick");
        String sender_portrait = (String) sender.get("portrait");

        RealDataMessage message = new RealDataMessage();
        // The content map is assigned as is to the RealDataMessage, and none of its entries are
        // read here.
        message.realDataContent = content;

        ContentMessageRequest.ContentMessageBuilder<MessageContent> contentMessageBuilder = new ContentMessageRequest.ContentMessageBuilder();
        contentMessageBuilder.content(message,content_type);
        contentMessageBuilder.extra(extra);
        contentMessageBuilder.receiverInfo(receiver_uid,receiver_nick,receiver_portrait);
        contentMessageBuilder.senderInfo(sender_uid,sender_nick,sender_portrait);
        return contentMessageBuilder.build();
    }
}
