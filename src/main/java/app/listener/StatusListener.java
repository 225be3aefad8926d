/*
 * A query whose boolean answer comes back through the callback passed to request.
 */
package app.listener;

public interface StatusListener {
    void request(ResultCallback callback);

    interface ResultCallback {
        void onResult(boolean result);
    }
}
