/*
 * Gives one static notify method per listener event, each taking the target listener and that
 * event's payload. As shown every body is empty, so a call leaves the listener uncalled and
 * returns at once, and the dispatch methods of ConnStateManager do not go through this class.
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

public final class ConnStateNotifier {

    public static void notifyMessage(ConnStateListener l, ConnPacket m) {
    }

    public static void notifyReady(ConnStateListener l) {
    }

    public static void notifyConnected(ConnStateListener l) {
    }

    /**
     * Takes a HandshakeResultEvent, while the listener's onRequest accepts a LoginResultEvent.
     */
    public static void notifyRequest(ConnStateListener l, HandshakeResultEvent e) {
    }

    public static void notifyResult(ConnStateListener l, LoginResultEvent result) {
    }

    public static void notifyIdle(ConnStateListener l) {
    }

    public static void notifyDevices(ConnStateListener l, List<ConnectCancel> list) {
    }

    public static void notifyPacketsSent(ConnStateListener l, ConnectSuccess connectSuccess, List<ConnectFail> packets) {
    }

    /**
     * The list holds ConnectFail, the element type of onBatchReceived, not the ConnectCancel list
     * that onDevicesFound takes.
     */
    public static void notifyDeviceList(ConnStateListener l, List<ConnectFail> list) {
    }

    /**
     * Takes a LoginResultEvent, the type onRequest and onResponse accept, not the
     * HandshakeResultEvent of onAck.
     */
    public static void notifyHandshake(ConnStateListener l, LoginResultEvent e) {
    }

    public static void notifyAck(ConnStateListener l, HandshakeResultEvent o) {
    }

    public static void notifyTimeout(ConnStateListener l, long remaining) {
    }

    public static void notifyDelay(ConnStateListener l, long remaining) {
    }

    public static void notifyDisconnected(ConnStateListener l) {
    }

    public static void notifyError(ConnStateListener l, ConnectReport e) {
    }

    public static void notifyObject(ConnStateListener l, Object o) {
    }

    public static void notifyStatus(ConnStateListener l, AddressBatch status) {
    }

    public static void notifyPayload(ConnStateListener l, ConnectFailureBatch payload) {
    }
}
