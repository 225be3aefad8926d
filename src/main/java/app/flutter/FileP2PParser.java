/*
 * Turns a Flutter call for a one-to-one file message into a FileMessageRequest. The file URL,
 * extend text and extra payload are passed through, and uid, nick and portrait are unpacked from
 * both the sender and receiver maps before the builder is filled.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.FileMessageRequest;

/**
 * Send p2p file message mapper.
 */
public class FileP2PParser {

    public static FileMessageRequest parse(MethodCall call){

        String file_url = call.argument("file_url");
        String extend = call.argument("extend");

        Object extra =  call.argument("extra");

        Map<String, Object> sender = call.argument("sender");
        Map<String, Object> receiver = call.argument("receiver");

        // Both the receiver and sender maps must be present, or get throws NullPointerException.
        // Each uid may arrive as Integer or Long depending on its size.
        long receiver_uid = NumberConverter.toLong( receiver.get("uid") );
        String receiver_nick = (String) receiver.get("nick");
        String receiver_portrait = (String) receiver.get("portrait");

        long sender_uid = NumberConverter.toLong( sender.get("uid") );
        String sender_nick = (String) sender.get("nick");
        String sender_portrait = (String) sender.get("portrait");

        FileMessageRequest.FileMessageBuilder fileMessageBuilder = new FileMessageRequest.FileMessageBuilder();
        fileMessageBuilder.fileUri(file_url);
        fileMessageBuilder.extend(extend);
        fileMessageBuilder.receiverInfo(receiver_uid,receiver_nick,receiver_portrait);
        fileMessageBuilder.extra(extra);
        fileMessageBuilder.senderInfo(sender_uid,sender_nick,sender_portrait);
        return fileMessageBuilder.build();
    }
}
