/*
 * Null-checked forwarding of fetch results: each method calls the matching FetchCallback method
 * only when a callback is given, and otherwise does nothing.
 */
package timeconfig;

import config.TimeConfig;

/**
 * 回调分发器
 *
 */
public final class CallbackDispatcher {

    /**
     * 分发成功回调
     */
    public static void notifySuccess(FetchCallback callback, TimeConfig config) {
        if (callback != null) {
            callback.onSuccess(config);
        }
    }

    /**
     * 分发失败回调
     */
    public static void notifyFailure(FetchCallback callback, int code, String msg, Throwable e) {
        if (callback != null) {
            callback.onFailure(code, msg, e);
        }
    }
}
