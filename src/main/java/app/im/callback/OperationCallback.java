/*
 * Callback that signals an operation finished, or failed with a code and message.
 */
package app.im.callback;

public interface OperationCallback {
    void onDone();
    void onError(int code, String message);
}
