/*
 * Rebuilds an existing one-to-one message from the msg_entity map of a Flutter call and wraps it
 * in a PeerMessageEntityRequest with receiver and sender details and an opaque extra value. The
 * receiver and sender maps are unpacked first, and the message's scalar fields are copied into a
 * MapToken. A content parser chosen by the content type is then handed the message and the raw
 * content map, and the user_info map is attached last.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import content.ContentParserFactory;
import content.ContentParser;
import app.util2.NumberConverter;
import app.imchat.result.MapToken;
import tech.fenmeria.newimcomponent.api.model.request.PeerMessageEntityRequest;

/**
 * 私聊消息实体的请求映射器
 */
public class ResendPrivateMessageRequestMapper {

    public static PeerMessageEntityRequest parse(MethodCall call){
        Object extra = call.argument("extra");
        Map<String, Object> sender = call.argument("sender");
        Map<String, Object> map = call.argument("msg_entity");
        Map<String, Object> receiverInfo = call.argument("receiver");

        // receiver, sender and msg_entity must all be present, since a missing map throws
        // NullPointerException at its first get call.
        long receiver_uid = NumberConverter.toLong(receiverInfo.get("uid"));
        String receiver_nick = (String) receiverInfo.get("nick");
        String receiver_icon = (String) receiverInfo.get("portrait");

        long sender_uid = NumberConverter.toLong(sender.get("uid"));
        String sender_nick = (String) sender.get("nick");
        String sender_portrait = (String) sender.get("portrait");

        Map<String, Object> user_info = (Map<String, Object>) map.get("user_info");
        Map<String, Object> content = (Map<String, Object>) map.get("content");
        // (int) on a map value casts to Integer and then unboxes, so type, conversation_type and
        // status must arrive as Integer. A missing key throws NullPointerException, and a Long
        // throws ClassCastException.
        int type = (int) map.get("type");

        MapToken ownMessage = new MapToken();
        ownMessage.messageId = NumberConverter.toLong(map.get("msg_id"));
        ownMessage.conversationType = (int) map.get("conversation_type");
        ownMessage.targetId = NumberConverter.toLong(map.get("target_id"));
        ownMessage.ownerId = NumberConverter.toLong(map.get("owner_id"));
        ownMessage.isSender = (Boolean) map.get("is_sender");
        ownMessage.status = (int) map.get("status");
        ownMessage.contentType = type;
        ownMessage.createTime = NumberConverter.toLong(map.get("create_time"));
        ownMessage.updateTime = NumberConverter.toLong(map.get("update_time"));
        ownMessage.versionId = NumberConverter.toLong(map.get("version_id"));
        ownMessage.sequenceId = NumberConverter.toLong(map.get("seq_id"));
        ownMessage.isLocal = (Boolean) map.get("isLocal");

        // The factory is keyed by the same type value stored in contentType just above.
        ContentParser messageContentParser = ContentParserFactory.getInstance().createParser(type);
        messageContentParser.parse(ownMessage, content);
        ownMessage.userInfo = user_info;

        PeerMessageEntityRequest.PeerMessageEntityBuilder peerMessageEntityBuilder = new PeerMessageEntityRequest.PeerMessageEntityBuilder();
        peerMessageEntityBuilder.extra(extra);
        peerMessageEntityBuilder.msgEntity(ownMessage);
        peerMessageEntityBuilder.receiverInfo(receiver_uid,receiver_nick,receiver_icon);
        peerMessageEntityBuilder.senderInfo(sender_uid,sender_nick,sender_portrait);
        return peerMessageEntityBuilder.build();
    }

}
