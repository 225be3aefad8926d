/*
 * Null-tolerant dispatch helpers for ResponseCallback. Each one forwards to the matching callback
 * method only when the callback is non-null, so callers may pass null to ignore results. Nothing
 * here enforces any order among the failure, response, complete and success calls.
 */
package app.callback2;

import conn.codec.ConnPacket;

public final class ResponseCallbacks {

    public static void notifyFailure(ResponseCallback callback, int code, String cause) {
        if (callback != null) {
            callback.onFailure(code, cause);
        }
    }

    public static void notifyResponse(ResponseCallback callback, ConnPacket packet) {
        if (callback != null) {
            callback.onResponse(packet);
        }
    }

    public static void notifyComplete(ResponseCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    public static void notifySuccess(ResponseCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

}
