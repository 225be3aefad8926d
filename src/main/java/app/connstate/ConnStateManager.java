/*
 * Fans connection events out to registered ConnStateListener objects while recording a numeric
 * state code in a ConnState. A public dispatch method may first return early when isClosed()
 * reports shutdown, may then call changeState with a fixed code, and then walks the listeners,
 * wrapping each callback in its own runSafely call so one throwing listener does not stop the
 * rest. The static deliver helpers make the bare listener call, and the is-methods only ask the
 * ConnState about its stage.
 */
package app.connstate;

import app.conn.ConnState;
import app.conn.handshake2.HandshakeResultEvent;
import app.events.LoginResultEvent;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.util.CoreUtils;
import app.util.Log2;
import conn.codec.ConnPacket;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConnStateManager {

    /**
     * Being a set, adding the same listener twice registers it once; CopyOnWriteArraySet iterators
     * work on a snapshot, so adding or removing a listener from inside a callback does not disturb
     * a dispatch already under way.
     */
    public final Set<ConnStateListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Every state write in this class goes through changeState, and every query method reads from
     * here.
     */
    public final ConnState stateMachine = new ConnState();

    public ConnStateManager() {
    }

    public void addListener(ConnStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnStateListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Lets dispatch code pass a lambda per listener; action::dispatch adapts it to whatever
     * callback type CoreUtils.forEachItem takes.
     */
    private interface EventAction {
        void dispatch(ConnStateListener listener);
    }

    private void forEachListener(EventAction action) {
        CoreUtils.forEachItem(listeners, action::dispatch);
    }

    // Runs a listener callback, logging instead of propagating any exception
    public final void runSafely(Runnable action) {
        // Only Exception is caught, so an Error thrown by a listener still propagates and ends the
        // loop over the remaining listeners.
        try {
            action.run();
        } catch (Exception ex) {
            Log2.error("ConnStateManager", "exception caught", ex);
        }
    }

    public void dispatchMessage(final ConnPacket message) {
        // A closed manager drops packets without notifying anyone; no state code is written.
        if (isClosed()) return;

        forEachListener(l -> safeMessage(message, l));

    }
    /**
     * Each listener gets its own runSafely wrapper, so a failure is logged per listener.
     */
    private void safeMessage(final ConnPacket message, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverMessage(l, message);
        });
    }
    /**
     * Calls the listener directly, with no closed check and no exception guard; callers of the
     * public static helpers take on both.
     */
    public static void deliverMessage(ConnStateListener l, ConnPacket message) {
        l.onMessage(message);
    }

    public void dispatchReady() {
        // Only the state write is skipped after shutdown; unlike most dispatches, listeners are
        // still told onReady.
        if (!isClosed()) {
            changeState(7);
        }

        forEachListener(l -> safeReady(l));

    }
    private void safeReady(ConnStateListener l) {
        runSafely(l::onReady);
    }

    public void dispatchConnected() {
        // No closed check: code 1 is written and listeners are notified even after shutdown.
        changeState(1);

        forEachListener(l -> safeConnected(l));

    }
    private void safeConnected(ConnStateListener l) {
        runSafely(l::onConnected);
    }

    public void dispatchRequest(final LoginResultEvent event) {
        // The early return comes before changeState, so a closed manager neither records code 6
        // nor notifies.
        if (isClosed()) return;

        // Login success: 6, ready to send.
        changeState(6);

        forEachListener(l -> safeRequest(event, l));

    }
    private void safeRequest(final LoginResultEvent event, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverRequest(l, event);
        });
    }
    public static void deliverRequest(ConnStateListener l, LoginResultEvent event) {
        l.onRequest(event);
    }

    public void dispatchResponse(final LoginResultEvent loginResultEvent) {
        if (isClosed()) return;

        // Response events change no state code; they are only forwarded while not closed.
        forEachListener(l -> safeResponse(loginResultEvent, l));

    }
    private void safeResponse(final LoginResultEvent loginResultEvent, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverResponse(l, loginResultEvent);
        });
    }
    public static void deliverResponse(ConnStateListener l, LoginResultEvent loginResultEvent) {
        l.onResponse(loginResultEvent);
    }

    public void dispatchIdle() {
        // Written unconditionally, with no closed check, like dispatchConnected.
        changeState(8);

        forEachListener(l -> safeIdle(l));

    }
    private void safeIdle(ConnStateListener l) {
        runSafely(l::onIdle);
    }

    public void dispatchDevicesFound(final List<ConnectCancel> list) {
        // Finding devices resets the code to 0, the same code dispatchDisconnected writes.
        changeState(0);

        forEachListener(l -> safeDevicesFound(list, l));

    }
    private void safeDevicesFound(final List<ConnectCancel> list, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverDevicesFound(l, list);
        });
    }
    public static void deliverDevicesFound(ConnStateListener l, List<ConnectCancel> list) {
        l.onDevicesFound(list);
    }

    public void dispatchPacketsSent(final ConnectSuccess connectSuccess, final List<ConnectFail> list) {
        // Code 2 is written and listeners notified regardless of shutdown.
        changeState(2);

        forEachListener(l -> safePacketsSent(connectSuccess, list, l));

    }
    private void safePacketsSent(final ConnectSuccess connectSuccess, final List<ConnectFail> list, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverPacketsSent(l, connectSuccess, list);
        });
    }
    public static void deliverPacketsSent(ConnStateListener l, ConnectSuccess connectSuccess, List<ConnectFail> list) {
        l.onPacketsSent(connectSuccess, list);
    }

    public void dispatchBatch(final List<ConnectFail> list) {
        // Neither checks isClosed nor changes state, so batches reach listeners at any time.
        forEachListener(l -> safeBatch(list, l));

    }
    private void safeBatch(final List<ConnectFail> list, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverBatch(l, list);
        });
    }
    public static void deliverBatch(ConnStateListener l, List<ConnectFail> list) {
        l.onBatchReceived(list);
    }

    public void dispatchDisconnected() {
        // No closed check, so listeners hear of a disconnect even after shutdown.
        changeState(0);

        forEachListener(l -> safeDisconnected(l));

    }
    private void safeDisconnected(ConnStateListener l) {
        runSafely(l::onDisconnected);
    }

    public void dispatchError(final ConnectReport clientRequest) {
        // Errors bypass the closed check, so they reach listeners after shutdown, and no state
        // code is written.
        forEachListener(l -> safeError(clientRequest, l));
    }
    private void safeError(final ConnectReport clientRequest, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverError(l, clientRequest);
        });
    }
    public static void deliverError(ConnStateListener l, ConnectReport clientRequest) {
        l.onError(clientRequest);
    }

    public void dispatchSendResult(final HandshakeResultEvent sendResult) {

        // Send results are forwarded only while not closed and leave the state code unchanged.
        if (isClosed()) return;

        forEachListener(l -> safeSendResult(sendResult, l));

    }
    private void safeSendResult(final HandshakeResultEvent sendResult, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverSendResult(l, sendResult);
        });
    }
    public static void deliverSendResult(ConnStateListener l, HandshakeResultEvent sendResult) {
        l.onSendResult(sendResult);
    }

    /**
     * Delay (3), ack (4) and timeout (5) set their state only while not shut down, then notify.
     */
    public void dispatchDelay(final long remaining) {

        if (isClosed()) return;

        changeState(3);

        forEachListener(l -> safeDelay(remaining, l));

    }
    private void safeDelay(final long remaining, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverDelay(l, remaining);
        });
    }
    public static void deliverDelay(ConnStateListener l, long remaining) {
        l.onDelay(remaining);
    }

    public void dispatchAck(final HandshakeResultEvent o) {

        if (isClosed()) return;

        // Handshake success: 4, login may start.
        changeState(4);

        forEachListener(l -> safeAck(o, l));

    }
    private void safeAck(final HandshakeResultEvent o, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverAck(l, o);
        });
    }
    public static void deliverAck(ConnStateListener l, HandshakeResultEvent o) {
        l.onAck(o);
    }

    public void dispatchTimeout(final long remaining) {

        if (isClosed()) return;

        changeState(5);

        forEachListener(l -> safeTimeout(remaining, l));

    }
    private void safeTimeout(final long remaining, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverTimeout(l, remaining);
        });
    }
    public static void deliverTimeout(ConnStateListener l, long remaining) {
        l.onTimeout(remaining);
    }

    public void dispatchStatus(final AddressBatch addressBatch) {
        // Status and payload batches are forwarded with no closed check and no state change.
        forEachListener(l -> safeStatus(addressBatch, l));
    }
    private void safeStatus(final AddressBatch addressBatch, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverStatus(l, addressBatch);
        });
    }
    public static void deliverStatus(ConnStateListener l, AddressBatch addressBatch) {
        l.onStatus(addressBatch);
    }

    public void dispatchPayload(final ConnectFailureBatch payload) {

        forEachListener(l -> safePayload(payload, l));

    }
    private void safePayload(final ConnectFailureBatch payload, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverPayload(l, payload);
        });
    }
    public static void deliverPayload(ConnStateListener l, ConnectFailureBatch payload) {
        l.onPayload(payload);
    }

    public void dispatchEvent(final Object event) {
        // Forwarded only while not closed; the Object is passed through without any type check.
        if (isClosed()) return;

        forEachListener(l -> safeEvent(event, l));
    }
    private void safeEvent(final Object event, ConnStateListener l) {
        runSafely(() -> {
            // 传递
            deliverEvent(l, event);
        });
    }
    public static void deliverEvent(ConnStateListener l, Object event) {
        l.onEvent(event);
    }



    /**
     * Passes the code straight to ConnState.setState with no range check here, so any int the
     * caller supplies is recorded.
     */
    public void changeState(int stateReady) {
        stateMachine.setState(stateReady);
    }

    /**
     * Each query below returns one ConnState predicate as is; the method names here differ from
     * the predicate names, so read the body for what is asked.
     */
    public boolean isConnecting() {
        return stateMachine.isConnectingOrLater();
    }

    public boolean isReady() {
        return stateMachine.isHandshakeOrLater();
    }

    public boolean isPaused() {
        return stateMachine.isLoginOrLater();
    }

    // 是否已关闭
    public boolean isClosed() {
        // Gates the dispatches that begin with an isClosed return, and the state write in
        // dispatchReady.
        return stateMachine.isShutdown();
    }

    public boolean isBusy() {
        return stateMachine.isPreparedOrLater();
    }

    public boolean isStopped() {
        return stateMachine.isReadyToSend();
    }

}
