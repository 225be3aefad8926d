/*
 * Callback that receives one conversation on success, or an error code and message.
 */
package app.im.callback;

import app.im.model.Conversation;

public interface ConversationResultCallback<T extends Conversation> {
    void onItem(T item);
    void onError(int code, String message);
}
