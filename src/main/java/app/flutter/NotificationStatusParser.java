/*
 * Builds a ConversationNotificationRequest from a Flutter call's target_id, conversation_type,
 * notification_status and opaque extra value.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.ConversationNotificationRequest;

public class NotificationStatusParser {

    public static ConversationNotificationRequest parse(MethodCall call){
        long target_id = NumberConverter.toLong( call.argument("target_id") );
        // conversation_type and notification_status are unboxed from Integer, so each must be
        // present as a Dart int or parse throws.
        int conversation_type = call.argument("conversation_type");
        int notification_status = call.argument("notification_status");
        Object object = call.argument("extra");

        ConversationNotificationRequest model = new ConversationNotificationRequest();
        model.targetId = target_id;
        model.conversationType = conversation_type;
        model.notificationStatus = notification_status;
        model.extra = object;
        return model;
    }
}
