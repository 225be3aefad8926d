/*
 * Callback that receives one MessageStatus, or an error code and message.
 */
package app.im.callback;

import app.im.model.MessageStatus;

public interface ProbeItemCallback {
    void onItem(MessageStatus status);
    void onError(int code, String message);
}
