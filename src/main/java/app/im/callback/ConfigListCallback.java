/*
 * Callback that receives a list of chat messages of a chosen ChatMessage subtype.
 */
package app.im.callback;

import app.im.model.ChatMessage;

import java.util.List;

public interface ConfigListCallback<T extends ChatMessage<?>> {
    void onList(List<T> list);
}
