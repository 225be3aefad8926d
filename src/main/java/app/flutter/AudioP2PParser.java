/*
 * Turns a Flutter method call for a one-to-one media message into a PeerMediaMessageRequest. It
 * reads the file URL, duration, extend text and extra payload, unpacks uid, nick and portrait from
 * the sender and receiver maps, and feeds them all to the request builder.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.PeerMediaMessageRequest;

/**
 * Send p2p media message request mapper.
 */
public class AudioP2PParser {
    public static PeerMediaMessageRequest parse(MethodCall call) {

        String file_url = call.argument("file_url");
        // The value is unboxed straight into a double, so the Dart side must send a floating value
        // such as 3.0. A missing key throws NullPointerException, and an integer value throws
        // ClassCastException.
        double duration = call.argument("duration");
        String extend = call.argument("extend");

        Object extra = call.argument("extra");

        Map<String, Object> sender = call.argument("sender");
        Map<String, Object> receiver = call.argument("receiver");

        long receiver_uid = NumberConverter.toLong(receiver.get("uid"));
        String receiver_nick = (String) receiver.get("nick");
        String receiver_portrait = (String) receiver.get("portrait");

        long sender_uid = NumberConverter.toLong(sender.get("uid"));
        String sender_nick = (String) sender.get("nick");
        String sender_portrait = (String) sender.get("portrait");

        PeerMediaMessageRequest.PeerMediaMessageBuilder builder = new PeerMediaMessageRequest.PeerMediaMessageBuilder();
        builder.fileUri(file_url);
        builder.duration(duration);
        builder.extend(extend);
        builder.receiverInfo(receiver_uid, receiver_nick, receiver_portrait);
        builder.extra(extra);
        builder.senderInfo(sender_uid, sender_nick, sender_portrait);
        return builder.build();
    }
}
