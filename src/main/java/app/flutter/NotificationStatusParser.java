package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.ConversationNotificationRequest;

/**
 * Both conversation_type and notification_status are required. They are unboxed to int, so a
 * missing key throws NullPointerException.
 */
public class NotificationStatusParser {

    public static ConversationNotificationRequest parse(MethodCall call){
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        int conversation_type = call.argument("conversation_type");
        int notification_status = call.argument("notification_status");
        Object object = call.argument("extra");

        ConversationNotificationRequest model = new ConversationNotificationRequest();
        model.setTargetId(target_id);
        model.setConversationType(conversation_type);
        model.setNotificationStatus(notification_status);
        model.setExtra(object);
        return model;
    }
}
