/*
 * Builds a MentionMessageRequest from a Flutter call. The text content, remind type, target id,
 * extra payload and sender details come straight from the arguments, while the mentioned users
 * arrive as a JSON string that Gson turns into a list of UserInfo.
 */
package app.flutter;

import com.google.gson.reflect.TypeToken;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import app.util2.GsonHelper;
import app.util2.NumberConverter;
import app.im.model.UserInfo;
import tech.fenmeria.newimcomponent.api.model.request.MentionMessageRequest;

public class RemindMessageParser {

    public static MentionMessageRequest parse(MethodCall call) {
        String content = call.argument("content");
        int remind_type = call.argument("remind_type");
        String users = call.argument("users");
        // The TypeToken subclass carries List<UserInfo> into Gson, so each element becomes a
        // UserInfo rather than a map.
        List<UserInfo> userLists = GsonHelper.getInstance().fromJson3(users, new TypeToken<List<UserInfo>>() {
        });
        long target_id = NumberConverter.toLong(call.argument("target_id"));
        Object extra = call.argument("extra");
        Map<String, Object> sender_info = call.argument("sender_info");

        // sender_info must be present, or this line throws NullPointerException.
        long uid = NumberConverter.toLong(sender_info.get("uid"));
        String nick = (String) sender_info.get("nick");
        String portrait = (String) sender_info.get("portrait");

        MentionMessageRequest.MentionMessageBuilder mentionMessageBuilder = new MentionMessageRequest.MentionMessageBuilder();
        mentionMessageBuilder.content(content);
        mentionMessageBuilder.remindType(remind_type);
        mentionMessageBuilder.targetId(target_id);
        mentionMessageBuilder.userList(userLists);
        mentionMessageBuilder.extra(extra);
        mentionMessageBuilder.senderInfo(uid, nick, portrait);
        return mentionMessageBuilder.build();
    }

}
