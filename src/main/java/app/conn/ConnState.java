/*
 * Holds a connection stage as a volatile int and answers stage questions with range checks over
 * it; setState accepts any value.
 */
package app.conn;

public class ConnState {

    public volatile int state = 0;

    /**
     * Every range here stops below 7, so a state of 7 or 8 fails them all. For example, state 5
     * passes the first four checks but not isReadyToSend.
     */
    public boolean isConnectingOrLater() {
        return state >= 2 && state < 7;
    }

    public boolean isHandshakeOrLater() {
        return state >= 3 && state < 7;
    }

    public boolean isLoginOrLater() {
        return state >= 4 && state < 7;
    }

    public boolean isPreparedOrLater() {
        return state >= 5 && state < 7;
    }

    public boolean isReadyToSend() {
        return state >= 6 && state < 7;
    }

    public boolean isShutdown() {
        return state == 8;
    }

    public void setState(int state) {
        this.state = state;
    }
}
