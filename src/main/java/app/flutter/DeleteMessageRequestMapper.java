/*
 * Rebuilds a full stored message from the msg_entity map of a Flutter call and returns it as a
 * request carrying the caller's sender info and extra value. The class extends
 * MessageEntityRequest<MapToken>, so parse fills the inherited extra, msgEntity and senderInfo
 * fields directly. Scalar message fields are copied first; then a content parser, chosen by the
 * message's content type, is handed the message and its raw content map.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import content.ContentParserFactory;
import content.ContentParser;
import app.util2.NumberConverter;
import app.imchat.result.MapToken;
import app.im.model.UserInfoDto;
import tech.fenmeria.newimcomponent.api.model.request.MessageEntityRequest;

public class DeleteMessageRequestMapper extends MessageEntityRequest<MapToken> {

    public static DeleteMessageRequestMapper parse(MethodCall call){
        Object extra = call.argument("extra");
        Map<String, Object> sender_info = call.argument("sender_info");
        Map<String, Object> map = call.argument("msg_entity");

        long uid = NumberConverter.toLong(sender_info.get("uid"));
        String nick = (String) sender_info.get("nick");
        String portrait = (String) sender_info.get("portrait");

        Map<String, Object> user_info = (Map<String, Object>) map.get("user_info");
        Map<String, Object> content = (Map<String, Object>) map.get("content");
        // (int) on an Object casts to Integer and unboxes, so type, conversation_type and status
        // must be Dart ints small enough to arrive as Integer. A missing key throws
        // NullPointerException, and a Long throws ClassCastException.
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

        // The factory is keyed by the same type value stored in contentType above.
        ContentParser messageContentParser = ContentParserFactory.getInstance().createParser(type);
        messageContentParser.parse(ownMessage, content);

        // The user_info map is attached as received, after the content parser has run.
        ownMessage.userInfo = user_info;

        UserInfoDto userInfo = new UserInfoDto();
        userInfo.uid = uid;
        userInfo.portrait = portrait;
        userInfo.nick = nick;

        DeleteMessageRequestMapper deleteMessageRequestMapper = new DeleteMessageRequestMapper();
        deleteMessageRequestMapper.extra = extra;
        deleteMessageRequestMapper.msgEntity = ownMessage;
        deleteMessageRequestMapper.senderInfo = userInfo;
        return deleteMessageRequestMapper;
    }

}
