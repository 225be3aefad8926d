/*
 * Null-tolerant helpers that forward a success or failure result to a ConnCallback and do nothing
 * when the callback is null.
 */
package app.conn;

import org.json.JSONObject;

public final class CallbackUtils {

    static {
        ConnCallback callback = ConnCallback.EMPTY;
    }

    public static void notifyFailure(ConnCallback callback, int errorCode, Throwable t, JSONObject data) {
        if (callback != null) {
            callback.onFailure(errorCode, t, data);
        }
    }

    public static void notifySuccess(ConnCallback callback, JSONObject data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }
}
