/*
 * Callback contract for connection events. It covers connect start, success, failure and cancel;
 * request and response start and end; and a connection being acquired, released or idle, each with
 * a cost and address. Because it extends EventListener2, EventDispatcher can hold it in its shared
 * listener list and pick it out by type.
 */
package app.net.event;

import app.conn.handshake2.HandshakeResultEvent;
import app.events.LoginResultEvent;
import app.events2.EventListener2;
import app.net.address.HostAddress;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;

/**
 * 监听握手过程事件
 */
public interface ConnectEventListener extends EventListener2 {

    void onConnectStart(HostAddress hostAddress);

    void onConnectSuccess(ConnectSuccess success);

    void onConnectFail(ConnectFail fail);

    void onRequestStart(LoginResultEvent requestEvent);

    void onConnectionAcquired(long cost, HostAddress hostAddress);

    void onRequestEnd(LoginResultEvent requestEvent);

    void onConnectionReleased(long cost, HostAddress hostAddress);

    void onResponseStart(HandshakeResultEvent responseEvent);

    void onConnectionIdle(long cost, HostAddress hostAddress);

    void onResponseEnd(HandshakeResultEvent responseEvent);

    void onConnectCancel(ConnectCancel cancel);
}
