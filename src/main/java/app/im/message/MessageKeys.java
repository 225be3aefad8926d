/*
 * String key constants naming a conversation's last message content and type, a message's content
 * and type, and the user info type.
 */
package app.im.message;

public class MessageKeys {
    public static final String CONVERSATION_CONTENT = "last_msg_content";
    public static final String CONVERSATION_CONTENT_TYPE = "last_msg_type";
    public static final String MSG_CONTENT_KEY = "content";
    public static final String MSG_CONTENT_TYPE_KEY = "type";
    public static final String USER_INFO_TYPE = "user_info_type";
}
