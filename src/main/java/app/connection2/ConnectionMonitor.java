/*
 * Listens to connection state callbacks and keeps counters and elapsed-clock timestamps, mostly
 * for logging. onConnected stamps and counts each connect attempt. onPacketsSent records a
 * successful connection by resetting connectedTimeMillis and lastActiveTime. onMessage counts
 * received packets and, on the first one, logs how long it came after those stamps. onIdle and
 * onDisconnected log summaries of the counters. onPayload, onStatus and onError pass their records
 * on to ConnStateNotifier with this monitor as the source, and several other callbacks are empty.
 */
package app.connection2;

import app.conn.handshake2.HandshakeResultEvent;
import app.connstate.ConnStateListener;
import app.connstate.ConnStateNotifier;
import app.events.LoginResultEvent;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.protocol2.StatusCodes;
import app.util.CoreUtils;
import app.util.Log2;
import conn.codec.ConnPacket;

import java.util.List;

public class ConnectionMonitor implements ConnStateListener {

    public final String tag;

    public ConnectionMonitor(String tag) {
        this.tag = tag;
    }

    public int receiveMsgCount = 0;
    public int totalConnectTimes = 0;
    public int successConnectTimes = 0;
    public long connectedTimeMillis;
    public long lastActiveTime;
    /**
     * The value -1 means no connect attempt has started yet, and onConnected then reports a gap of
     * 0 instead of subtracting -1 from the clock.
     */
    public volatile long lastConnectStartTime = -1;

    @Override
    public synchronized void onMessage(ConnPacket event) {
        ++receiveMsgCount;

        // receiveMsgCount is never reset here, so only the very first message since construction
        // logs timings. For example, if the connection succeeded at 1000 ms and the first message
        // arrives at 1350 ms, the logged cost is 350.
        if (receiveMsgCount == 1) {
            long now = CoreUtils.elapsedRealtime();

            Log2.warn(tag,
                    "receive first msg, cost since connected: " + (now - connectedTimeMillis) +
                            ", cost since last active: " + (now - lastActiveTime));
        }

        // Any response code other than StatusCodes.statusNone is logged as a message whose result
        // was not successful.
        if (!event.resCode.equals(StatusCodes.statusNone)) {
            Log2.info(tag, "收到resCode不成功的消息: " + event);
        }
    }

    @Override
    public synchronized void onIdle() {
        Log2.warn(tag, "onShutdown() called");

        Log2.warn(tag, "stat: total receiveMsgCount: " + receiveMsgCount + ", totalConnectTimes: " + totalConnectTimes + ", successConnectTimes: " + successConnectTimes);
    }

    @Override
    public void onTimeout(long timeout) {

    }

    @Override
    public void onAck(HandshakeResultEvent e) {
        Log2.warn(tag, "onHandshakeSuccess, uid = " + e.uid);
    }

    @Override
    public void onRequest(LoginResultEvent e) {
        Log2.warn(tag, "onLoginSuccess, uid = " + e.uid);
    }

    @Override
    public void onResponse(LoginResultEvent e) {

    }

    @Override
    public void onDelay(long baseMs) {

    }

    @Override
    public void onPayload(ConnectFailureBatch records) {
        // The records are forwarded with this monitor as the source, and ConnStateNotifier decides
        // how they are handled.
        ConnStateNotifier.notifyPayload(this, records);
    }

    @Override
    public void onStatus(AddressBatch records) {
        ConnStateNotifier.notifyStatus(this, records);
    }

    @Override
    public void onError(ConnectReport records) {
        ConnStateNotifier.notifyError(this, records);
    }

    @Override
    public void onBatchReceived(List<ConnectFail> records) {
        Log2.warn(tag, "onConnectFailed with record = " + records);
    }

    @Override
    public void onDevicesFound(List<ConnectCancel> records) {
        Log2.warn(tag, "onConnectCanceled with: record = " + records);
    }

    @Override
    public void onSendResult(HandshakeResultEvent e) {

    }

    @Override
    public void onEvent(Object event) {
        Log2.warn(tag, "onUserEvent() called with: evt = [" + event + "]");
    }

    @Override
    public void onPacketsSent(ConnectSuccess event, List<ConnectFail> transport) {
        // These two stamps are the baselines that onMessage and onDisconnected measure elapsed
        // time from.
        connectedTimeMillis = CoreUtils.elapsedRealtime();
        ++successConnectTimes;
        lastActiveTime = CoreUtils.elapsedRealtime();
    }

    @Override
    public void onReady() {
        Log2.warn(tag, "onLogoutSuccess");
    }

    @Override
    public void onDisconnected() {
        Log2.warn(tag, "onChannelInActive() called");

        Log2.warn(tag, "active time: " + (CoreUtils.elapsedRealtime() - lastActiveTime) + ", receiveMsgCount: " + receiveMsgCount);
    }

    @Override
    public synchronized void onConnected() {
        // Logs the gap since the previous attempt. For example, a previous start at 5000 ms and a
        // new start at 8000 ms logs 3000, and the first attempt logs 0.
        Log2.warn(tag, "onConnectStart() called, cost since last connect: " + (lastConnectStartTime > 0 ? CoreUtils.elapsedRealtime() - lastConnectStartTime : 0));

        lastConnectStartTime = CoreUtils.elapsedRealtime();
        ++totalConnectTimes;
    }


}
