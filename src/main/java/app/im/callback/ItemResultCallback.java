/*
 * Callback that receives one ExtraHolder-subtype item, or an error code and message.
 */
package app.im.callback;

import app.im.model.ExtraHolder;

public interface ItemResultCallback<T extends ExtraHolder> {
    void onItem(T item);
    void onError(int code, String message);
}
