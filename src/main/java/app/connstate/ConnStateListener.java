/*
 * Declares the callbacks a connection observer receives: signals with no argument, handshake and
 * login results, raw packets, timer values and connect batches. ConnStateManager calls one of
 * these per dispatch, guards each call with runSafely, and passes its argument through as
 * received, so an implementation sees the same object or long the dispatcher was given.
 */
package app.connstate;

import app.events.LoginResultEvent;
import app.conn.handshake2.HandshakeResultEvent;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import conn.codec.ConnPacket;

import java.util.List;

public interface ConnStateListener {

    void onConnected();

    void onDisconnected();

    void onRequest(LoginResultEvent handshakeResultEvent);

    void onAck(HandshakeResultEvent event);

    void onResponse(LoginResultEvent loginResultEvent);

    void onIdle();

    void onMessage(ConnPacket message);

    /**
     * The long is the value handed to dispatchTimeout; the same holds for onDelay and
     * dispatchDelay.
     */
    void onTimeout(long remaining);

    void onEvent(Object type);

    void onError(ConnectReport errorRequest);

    void onDevicesFound(List<ConnectCancel> devices);

    void onReady();

    void onDelay(long remaining);

    void onSendResult(HandshakeResultEvent sendResult);

    void onBatchReceived(List<ConnectFail> batch);

    void onStatus(AddressBatch status);

    void onPayload(ConnectFailureBatch payload);

    void onPacketsSent(ConnectSuccess connectSuccess, List<ConnectFail> packets);
}
