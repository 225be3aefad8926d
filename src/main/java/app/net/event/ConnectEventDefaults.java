/*
 * Static no-op counterparts, one for each ConnectEventListener callback, each taking the listener
 * as its first parameter. Every body is empty and ignores both the listener and the event
 * argument, so calling one has no effect. A listener implementation can delegate to them for
 * callbacks it does not handle.
 */
package app.net.event;

import app.conn.handshake2.HandshakeResultEvent;
import app.events.LoginResultEvent;
import app.net.address.HostAddress;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;

/**
 * 选路事件默认实现
 */
public final class ConnectEventDefaults {

    /**
     * With an empty body, a null listener or address passes through without error.
     */
    public static void onConnectStart(ConnectEventListener eventListener, HostAddress hostAddress) {
    }

    public static void onConnectSuccess(ConnectEventListener eventListener, ConnectSuccess success) {
    }

    public static void onConnectFail(ConnectEventListener eventListener, ConnectFail cause) {
    }

    public static void onRequestStart(ConnectEventListener eventListener, LoginResultEvent event) {
    }

    public static void onConnectionAcquired(ConnectEventListener eventListener, long cost, HostAddress hostAddress) {
    }

    public static void onRequestEnd(ConnectEventListener eventListener, LoginResultEvent event) {
    }

    public static void onConnectionReleased(ConnectEventListener eventListener, long cost, HostAddress hostAddress) {
    }

    public static void onResponseStart(ConnectEventListener eventListener, HandshakeResultEvent event) {
    }

    public static void onConnectionIdle(ConnectEventListener eventListener, long cost, HostAddress hostAddress) {
    }

    public static void onResponseEnd(ConnectEventListener eventListener, HandshakeResultEvent event) {
    }

    public static void onConnectCancel(ConnectEventListener eventListener, ConnectCancel cancel) {
    }
}
