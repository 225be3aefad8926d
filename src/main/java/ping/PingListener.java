/*
 * Callback that receives a PingReport on success, or an error code, message and cause with the
 * report on failure.
 */
package ping;

public interface PingListener {
    void onSuccess(PingReport report);

    void onFailure(int errorCode, String errorMsg, Throwable throwable, PingReport report);
}
