/*
 * Callback that receives a list of conversations plus a flag saying more remain, or an error.
 */
package app.im.callback;

import app.im.model.Conversation;

import java.util.List;

public interface PagedConversationCallback<T extends Conversation> {
    void onList(List<T> list, boolean hasMore);
    void onError(int code, String message);
}
