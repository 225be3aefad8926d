/*
 * Callback that receives a list of MessageStatus values; it has no error path.
 */
package app.im.callback;

import app.im.model.MessageStatus;

import java.util.List;

public interface ProbeListCallback {
    void onList(List<MessageStatus> list);
}
