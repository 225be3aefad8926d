/*
 * Null-tolerant helpers that call an AckCallback's success or failure method, and do nothing when
 * the callback is null.
 */
package app.callback2;

public final class AckCallbacks {

    public static void notifyFailure(AckCallback callback, int code, String cause) {
        if (callback != null) {
            callback.onFailure(code, cause);
        }
    }

    public static void notifySuccess(AckCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

}
