/*
 * Callback that receives a list of conversations on success, or an error code and message.
 */
package app.im.callback;

import app.im.model.Conversation;

import java.util.List;

public interface ConversationListResultCallback<T extends Conversation> {
    void onList(List<T> list);
    void onError(int code, String message);
}
