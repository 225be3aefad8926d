/*
 * Callback that receives a list of chat messages plus a flag saying more remain, or an error.
 */
package app.im.callback;

import app.im.model.ChatMessage;

import java.util.List;

public interface ListResultCallback<T extends ChatMessage<?>> {
    void onList(List<T> list, boolean hasMore);
    void onError(int code, String message);
}
