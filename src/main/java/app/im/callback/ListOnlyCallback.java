/*
 * Callback that receives a list of conversations whose two type parameters are wildcards.
 */
package app.im.callback;

import app.im.model.Conversation;

import java.util.List;

public interface ListOnlyCallback<T extends Conversation<?, ?>> {
    void onList(List<T> list);
}
