/*
 * Runs TCP pings over a TcpPingClient set up from the given app key, retry count, session id and
 * timeout. ping builds a connectRequest packet with a zero-filled body of the requested size. When
 * a callback is given, it stores the callback, send time, size and a timer under the packet's
 * sequence number before sending. Three paths can then finish the ping: the reply through onPacket
 * and handleResponse, the send-failure callback, or the timer's onTimeout. Each removes the
 * entries under lock, and only the path that still finds the callback reports, so a ping is
 * reported at most once.
 */
package tcpping;

import android.content.Context;

import app.atom.AtomManager;
import inke.protocol.ProtocolPacket;
import tcpping.PingCallback;
import app.connection3.PacketListener;
import app.tcpping.TcpPingLogger;
import net.tcpping.TcpPingListener;
import ping.PingListener;
import ping.PingReport;
import app.util.CoreUtils;
import app.probe.RadarContext;
import app.protocol.CommandCodes;
import stats.StatsCollector;
import tech.fenmeria.tcpping.conn.codec.uint.UInt16;
import tech.fenmeria.comm.conn.core.rsa.InKeRsaManager;
import scheduling.DelayedTask;
import unsigned.UInt32;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TcpPingConnection {

    /**
     * Built in the constructor together with config and shared by every ping on this connection.
     */
    public final TcpPingClient client;
    public final RadarContext config;
    public final TcpPingLogger logger = new TcpPingLogger();

    public final StatsCollector statsCollector = new StatsCollector();

    /**
     * Added to the client in the constructor and removed in close; it routes each incoming packet
     * to onPacket.
     */
    public final PacketListener responseListener = packet -> onPacket(packet);

    // State of in-flight pings, keyed by packet sequence number.
    public final ConcurrentHashMap<Integer, PingListener> pendingCallbacks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Long> sendTimes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Long> packageSizes = new ConcurrentHashMap<>();
    /**
     * Holds each ping's timer so that a reply or a send failure can cancel it.
     */
    public final ConcurrentHashMap<Integer, DelayedTask> timeouts = new ConcurrentHashMap<>();

    /**
     * Guards the removal of one sequence number's entries from all four maps together, so only one
     * of the reply, failure and timeout paths can take them.
     */
    public final Object lock = new Object();

    public TcpPingConnection(Context context, String appKey, int retryTimes, long sessionId, long timeoutSec) {
        // Seconds become int milliseconds, used for connect, read and write alike: 5 becomes 5000.
        int timeoutMillis = (int) (1000L * timeoutSec);

        RadarContext config = new RadarContext();
        config.remoteConfig = UInt32.fromLong(sessionId);
        config.rsaManager = new InKeRsaManager(context);
        config.connectTimeout = timeoutMillis;
        config.readTimeout = timeoutMillis;
        config.writeTimeout = timeoutMillis;
        config.appKey = appKey;
        config.retryTimes = retryTimes;
        // A lambda, so the common parameters are rebuilt from current device info each time the
        // config asks for them.
        config.rawInfo = () -> buildCommonParams();
        config.probeHelper = logger;

        TcpPingClient client = new TcpPingClient(config);
        client.addOutboundHandler(responseListener);

        statsCollector.register(client);

        this.config = config;
        this.client = client;
    }

    public static JSONObject buildCommonParams() {
        return AtomManager.getInstance().getDeviceInfo().toParamBuilder().getJson();
    }

    /**
     * Only calls connect on the client with the session id; ping packets go out in ping.
     */
    public void send(long sessionId, PingCallback callback) {
        client.connect(sessionId, callback);
    }

    private void onPacket(ProtocolPacket packet) {
        // Only connectRequest replies are matched to pings; null packets and all other commands
        // are dropped.
        if (packet == null || !CommandCodes.connectRequest.equals(packet.cmd)) {
            return;
        }
        handleResponse(packet);
    }

    /**
     * Whole-ping timeout: drops the entry and reports code 2005, saying whether the send itself
     * had succeeded. A ping already answered or failed (its entry gone) is not reported again.
     */
    private void onTimeout(int seq, AtomicBoolean outboundSuccess, long packageSize, long timeoutSec, PingListener callback) {
        PingListener pending;
        synchronized (lock) {
            pending = pendingCallbacks.remove(seq);
            sendTimes.remove(seq);
            packageSizes.remove(seq);
            timeouts.remove(seq);
        }
        if (pending == null) {
            return;
        }

        String message = "whole timeout: outbound success = " + outboundSuccess.get() + ", " + getErrorInfo();

        PingReport result = new PingReport();
        result.isSuccess = false;
        result.errorCode = 2005;
        result.errorMsg = message;
        result.data = statsCollector.buildStats(packageSize, timeoutSec * 1000);

        callback.onFailure(2005, "", null, result);
    }

    public void close() {
        // Stats are reset before the client closes; the timeouts map is not cleared here, so
        // scheduled timers may still fire, finding no entry to report.
        statsCollector.reset();

        client.close();
        client.removeOutboundHandler(responseListener);
        pendingCallbacks.clear();
        sendTimes.clear();
        packageSizes.clear();
        // Each connection runs one ping: its context's scheduler runs the timers still due, then
        // its thread ends.
        config.scheduler.shutdown();
    }

    /**
     * Body for a ping; a negative size gives an empty array, so -3 becomes length 0.
     */
    public final byte[] createPayload(int size) {
        int length = Math.max(size, 0);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) 0;
        }
        return data;
    }

    public final void handleResponse(ProtocolPacket packet) {
        logger.debugLog("TcpPingConnection", "tcp ping response ----> seq=" + packet.seq);

        UInt16 seqValue = packet.seq;
        if (seqValue == null) {
            return;
        }
        // Read as unsigned, so sequence numbers run from 0 to 65535, the same keys ping stored.
        int seq = seqValue.unsignedValue();

        PingListener callback;
        Long sendTime;
        Long packageSize;

        DelayedTask timer;

        synchronized (lock) {
            callback = pendingCallbacks.remove(seq);
            sendTime = sendTimes.remove(seq);
            packageSize = packageSizes.remove(seq);

            timer = timeouts.remove(seq);
        }

        // Cancelled even when the other entries are incomplete, so a matched reply always stops
        // its timer.
        if (timer != null) {
            timer.cancel();
        }

        // A reply whose ping was already finished by timeout or send failure, or was sent without
        // a callback, finds nothing and is ignored.
        if (callback == null || sendTime == null || packageSize == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Round trip measured from the time stored in ping: sent at 1000 and answered at 1120
        // gives a cost of 120 ms.
        long cost = now - sendTime;

        PingReport result = new PingReport();
        result.data = statsCollector.buildStats(packageSize, cost);

        if (CoreUtils.isSuccess(packet)) {
            result.isSuccess = true;
            result.errorCode = 0;
            result.errorMsg = "";

            callback.onSuccess(result);
        } else {
            // The server's result code becomes both errorCode and the code passed to onFailure;
            // its text goes into errorMsg after a prefix.
            int resCode = packet.rescode.unsignedValue();
            String text = packet.text;
            String message = "failed from server: " + text;

            result.isSuccess = false;
            result.errorCode = resCode;
            result.errorMsg = message;

            callback.onFailure(resCode, text, null, result);
        }
    }

    public void ping(long packageSize, long timeoutSec, PingListener callback) {
        RadarContext config = this.config;
        String appKey = config.appKey;
        int retryTimes = config.retryTimes;

        logger.debugLog("TcpPingConnection", String.format(Locale.ENGLISH, "tcp ping start ----> %s(:%d), package size = %d", appKey, retryTimes, packageSize));

        final TcpPingClient client = this.client;

        ProtocolPacket packet = client.buildRequest(CommandCodes.connectRequest, null);
        // packageSize is cast to int for the body, and the body length is written as a UInt16.
        packet.body = createPayload((int) packageSize);
        packet.bodyLength = UInt16.fromInt(packet.body.length);

        int seq = packet.seq.unsignedValue();

        DelayedTask timer = null;
        // Without a callback nothing is stored and no timer is made, so no path reports this ping.
        if (callback != null) {
            timer = new DelayedTask(config.getScheduler(), timeoutSec, TimeUnit.SECONDS);

            pendingCallbacks.put(seq, callback);
            sendTimes.put(seq, System.currentTimeMillis());
            packageSizes.put(seq, packageSize);
            timeouts.put(seq, timer);
        }

        // Set by the send-success callback; onTimeout puts it in its message, which tells a lost
        // reply apart from a send that never completed.
        final AtomicBoolean outboundSuccess = new AtomicBoolean(false);

        client.send(packet, new TcpPingListener() {
            @Override
            public void onSuccess(JSONObject jsonObject, long timeCost) {
                outboundSuccess.set(true);
                logger.debugLog("TcpPingConnection", String.format(Locale.ENGLISH,
                        "tcp ping send outbound success ----> %s(:%d), package size = %d", appKey, retryTimes, packageSize));
            }

            @Override
            public void onFailure(int code, Throwable throwable, JSONObject jsonObject, long timeCost) {
                logger.error("TcpPingConnection", String.format(Locale.ENGLISH,
                        "tcp ping failed ----> %s(:%d), package size = %d", appKey, retryTimes, packageSize), throwable);

                // Removes the entry under the lock and cancels the timer; a ping already answered
                // or timed out (its entry gone) is not reported again.
                if (callback != null) {
                    PingListener pending;
                    DelayedTask pendingTimer;
                    synchronized (lock) {
                        pending = pendingCallbacks.remove(seq);
                        sendTimes.remove(seq);
                        packageSizes.remove(seq);

                        pendingTimer = timeouts.remove(seq);
                    }
                    if (pendingTimer != null) {
                        pendingTimer.cancel();
                    }
                    if (pending == null) {
                        return;
                    }

                    String message = "code: " + code + ", cause:" + throwable + ", " + getErrorInfo();

                    PingReport result = new PingReport();
                    result.isSuccess = false;
                    result.errorCode = code;
                    result.errorMsg = message;
                    // Uses the send's own timeCost, not the time stored for this sequence, when
                    // building stats.
                    result.data = statsCollector.buildStats(packageSize, timeCost);

                    callback.onFailure(code, message, throwable, result);
                }
            }
        });

        if (timer == null) {
            return;
        }

        // Scheduled only after send is called; if a failure has already taken the entry, onTimeout
        // finds none and returns.
        timer.schedule(() -> onTimeout(seq, outboundSuccess, packageSize, timeoutSec, callback));
    }

    /**
     * Appends client.getError() to the ping failure and timeout messages.
     */
    public String getErrorInfo() {
        return "channel error:" + client.getError();
    }
}
