package net.login;

/**
 * The TCP ping's login step: done after cost ms, or failed with a code and cause.
 */
public interface LoginCallback {

    void onSuccess(long cost);

    /**
     * code is 2004 from TcpPingLogin; cost is in milliseconds.
     */
    void onFailure(int code, Throwable cause, long cost);
}
