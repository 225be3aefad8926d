/*
 * Receives a handshake's result with elapsed milliseconds; failures also carry a code and a cause.
 */
package app.tcpping.handshake;

public interface HandshakeCallback {

    void onSuccess(long cost);

    void onFailure(int errCode, Throwable exp, long cost);
}
