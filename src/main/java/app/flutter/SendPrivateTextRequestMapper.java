/*
 * Builds a MediaMessageRequest for a media file sent to a target id. The file URL, duration,
 * extend text, target id and extra payload go into the builder, and the sender's uid, nick and
 * portrait come from the sender_info map.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.MediaMessageRequest;

/**
 * Media message request mapper with target and sender.
 */
public class SendPrivateTextRequestMapper {

    public static MediaMessageRequest parse(MethodCall call){

        String file_url = call.argument("file_url");
        // duration must arrive as a Dart double such as 2.0. A missing key throws
        // NullPointerException, and an integer value throws ClassCastException on unboxing.
        double duration = call.argument("duration");
        String extend = call.argument("extend");

        long target_id = NumberConverter.toLong( call.argument("target_id") );
        Object extra =  call.argument("extra");
        Map<String, Object> sender_info = call.argument("sender_info");

        long uid = NumberConverter.toLong( sender_info.get("uid") );
        String nick = (String) sender_info.get("nick");
        String portrait = (String) sender_info.get("portrait");

        MediaMessageRequest.MediaMessageBuilder mediaMessageBuilder = new MediaMessageRequest.MediaMessageBuilder();
        mediaMessageBuilder.fileUri(file_url);
        mediaMessageBuilder.duration(duration);
        mediaMessageBuilder.extend(extend);
        mediaMessageBuilder.targetId(target_id);
        mediaMessageBuilder.extra(extra);
        mediaMessageBuilder.senderInfo(uid,nick,portrait);
        return mediaMessageBuilder.build();
    }
}
