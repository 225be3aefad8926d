/*
 * Callback that receives an integer status on success, or an error code and message.
 */
package app.im.callback;

public interface CodeResultCallback {
    void onCode(int status);
    void onError(int code, String message);
}
