/*
 * Builds a FileTargetRequest for a file message sent to a target id. The file URL, extend text,
 * target id and extra payload go to the builder together with the uid, nick and portrait taken
 * from the sender_info map.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.FileTargetRequest;

/**
 * File message request mapper with target and sender.
 */
public class JoinGroupRequestMapper {

    public static FileTargetRequest parse(MethodCall call){
        String file_url = call.argument("file_url");
        String extend = call.argument("extend");

        long target_id = NumberConverter.toLong( call.argument("target_id") );
        Object extra =  call.argument("extra");
        Map<String, Object> sender_info = call.argument("sender_info");

        // sender_info is required, since without it this line throws NullPointerException; missing
        // nick or portrait entries become null.
        long uid = NumberConverter.toLong( sender_info.get("uid") );
        String nick = (String) sender_info.get("nick");
        String portrait = (String) sender_info.get("portrait");

        FileTargetRequest.FileTargetBuilder fileTargetBuilder = new FileTargetRequest.FileTargetBuilder();
        fileTargetBuilder.fileUri(file_url);
        fileTargetBuilder.extend(extend);
        fileTargetBuilder.targetId(target_id);
        fileTargetBuilder.extra(extra);
        fileTargetBuilder.senderInfo(uid,nick,portrait);
        return fileTargetBuilder.build();
    }
}
