/*
 * Callback contract for connection lifecycle events: raw channel events plus connect, handshake
 * and login stages, several of them reporting a cost value.
 */
package app.connection3;

import inke.protocol.ProtocolPacket;

public interface ConnectionStateListener {

    /**
     * Through the hub, ConnectionHandler calls only onUserEvent, onExceptionCaught, onChannelRead,
     * onChannelActive and onChannelInactive.
     */
    void onUserEvent(Object evt);
    void onExceptionCaught(Throwable cause);

    void onHandshakeStart(long uid);
    void onChannelRead(ProtocolPacket msg);
    /**
     * Connect timeout and failure carry the Throwable; handshake and login outcomes carry only
     * numbers.
     */
    void onConnectTimeout(Throwable error, long cost);
    void onHandshakeFailed(long uid, long cost);
    void onLoginSuccess(long cost);
    void onConnectStart(String host, int port);
    void onLoginFailed(long cost);
    void onHandshakeSuccess(long uid, long cost);
    void onChannelActive();
    void onChannelInactive();
    void onConnectCanceled(String host, int port, long cost);
    void onHandshakeCancel(long uid, long cost);
    void onLoginStart();
    void onConnectSuccess(String host, int port, long cost);
    void onLoginCancel(long cost);
    void onConnectFailed(Throwable error, long cost);
    void onHandshakeTimeout(long cost);
    void onLoginTimeout(long cost);
}
