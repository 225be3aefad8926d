/*
 * Serves as the ConnStateListener for a connection. Most callbacks are forwarded by passing this
 * dispatcher and the event to a static ConnStateNotifier method. Only onRequest and onReady walk
 * the listeners list directly: onRequest hands each SessionListener the uid from a
 * LoginResultEvent, and onReady calls onConnected on each one. Because the list is a
 * CopyOnWriteArrayList, a listener added or removed during a notification loop does not affect the
 * snapshot that loop is iterating.
 */
package app.event2;

import app.comm.SessionListener;
import app.conn.handshake2.HandshakeResultEvent;
import app.connstate.ConnStateListener;
import app.connstate.ConnStateNotifier;
import app.events.LoginResultEvent;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.util.CoreUtils;
import conn.codec.ConnPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件分发
 */
public class EventDispatcher implements ConnStateListener {

    //线程安全(常用于读多写少)
    public final List<SessionListener> listeners = new CopyOnWriteArrayList<>();


    @Override
    public void onEvent(Object event) {
        // Every forwarding method passes this dispatcher as the first argument, so the notifier
        // can reach the same listener set.
        ConnStateNotifier.notifyObject(this, event);
    }

    @Override
    public void onRequest(LoginResultEvent event) {
        // Calls notifyListener for each registered SessionListener in list order.
        CoreUtils.forEachItem(listeners, l -> notifyListener(event,l));
    }

    /**
     * Uses only event.uid; the rest of the LoginResultEvent is not passed on.
     */
    public static void notifyListener(LoginResultEvent event,SessionListener listener){
        listener.onUidBound(event.uid);
    }

    @Override
    public void onDelay(long delay) {
        ConnStateNotifier.notifyDelay(this, delay);
    }

    @Override
    public void onAck(HandshakeResultEvent event) {
        // The notifier names do not mirror the callback names here: onAck calls notifyRequest,
        // while onSendResult calls notifyAck.
        ConnStateNotifier.notifyRequest(this, event);
    }

    @Override
    public void onMessage(ConnPacket msgCode) {
        ConnStateNotifier.notifyMessage(this, msgCode);
    }

    @Override
    public void onResponse(LoginResultEvent event) {
        ConnStateNotifier.notifyResult(this, event);
    }

    @Override
    public void onSendResult(HandshakeResultEvent event) {
        ConnStateNotifier.notifyAck(this, event);
    }

    @Override
    public void onPayload(ConnectFailureBatch payload) {
        ConnStateNotifier.notifyPayload(this, payload);
    }


    @Override
    public void onStatus(AddressBatch status) {
        ConnStateNotifier.notifyStatus(this, status);
    }

    @Override
    public void onIdle() {
        ConnStateNotifier.notifyIdle(this);
    }
    
    @Override
    public void onDevicesFound(List t) {
        ConnStateNotifier.notifyDevices(this, t);
    }

    @Override
    public void onPacketsSent(ConnectSuccess report, List t) {
        ConnStateNotifier.notifyPacketsSent(this, report, t);
    }


    @Override
    public void onReady() {
        // onReady goes to the listeners directly, while onConnected below goes through
        // ConnStateNotifier.
        CoreUtils.forEachItem(listeners, SessionListener::onConnected);
    }

    @Override
    public void onConnected() {
        ConnStateNotifier.notifyConnected(this);
    }


    @Override
    public void onError(ConnectReport report) {
        ConnStateNotifier.notifyError(this, report);
    }

    @Override
    public void onBatchReceived(List t) {
        ConnStateNotifier.notifyDeviceList(this, t);
    }

    @Override
    public void onTimeout(long timeout) {
        ConnStateNotifier.notifyTimeout(this, timeout);
    }


    @Override
    public void onDisconnected() {
        ConnStateNotifier.notifyDisconnected(this);
    }


}
