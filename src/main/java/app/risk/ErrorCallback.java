/*
 * Receives a failed response's code and error message from RiskWhitewashHandler, always on the
 * main thread.
 */
package app.risk;

public interface ErrorCallback {
    void onError(int error_code, String type);
}
