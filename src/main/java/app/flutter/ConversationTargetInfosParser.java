/*
 * Builds a ConversationTargetsRequest from a JSON string of conversation keys plus an opaque extra
 * value.
 */
package app.flutter;

import com.google.gson.reflect.TypeToken;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import app.util2.GsonHelper;
import app.im.model.ConversationKey;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTargetsRequest;

public class ConversationTargetInfosParser {

    public static ConversationTargetsRequest parse(MethodCall call){
        String conversation_target_info = call.argument("conversationTargetInfos");
        Object extra = call.argument("extra");
        // The anonymous TypeToken subclass keeps the element type List<ConversationKey> at
        // runtime, so Gson can build ConversationKey objects instead of generic maps.
        List<ConversationKey> conversationKeys = GsonHelper.getInstance().fromJson3(conversation_target_info, new TypeToken<List<ConversationKey>>() {
        });

        ConversationTargetsRequest model = new ConversationTargetsRequest();
        model.conversationTargetInfo = conversationKeys;
        model.extra = extra;
        return model;
    }
}
