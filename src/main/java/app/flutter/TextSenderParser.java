/*
 * Builds a TextTargetRequest for a text message sent to a target id, combining the content, target
 * id and extra payload with the sender's uid, nick and portrait from sender_info.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.TextTargetRequest;

public class TextSenderParser {

    public static TextTargetRequest parse(MethodCall call){
        String content = call.argument("content");

        long target_id = NumberConverter.toLong( call.argument("target_id") );
        Object extra =  call.argument("extra");
        Map<String, Object> sender_info = call.argument("sender_info");

        // A missing sender_info map throws NullPointerException here; an absent nick or portrait
        // simply becomes null.
        long uid = NumberConverter.toLong( sender_info.get("uid") );
        String nick = (String) sender_info.get("nick");
        String portrait = (String) sender_info.get("portrait");

        TextTargetRequest.TextTargetBuilder textTargetBuilder = new TextTargetRequest.TextTargetBuilder();
        textTargetBuilder.content(content);
        textTargetBuilder.targetId(target_id);
        textTargetBuilder.extra(extra);
        textTargetBuilder.senderInfo(uid,nick,portrait);
        return textTargetBuilder.build();
    }
}
