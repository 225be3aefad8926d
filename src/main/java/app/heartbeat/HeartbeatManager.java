/*
 * Runs a periodic heartbeat request over one ConnectionChannel and turns its replies into events
 * posted back on that channel. startHeartbeat schedules sendHeartbeat on the executor from
 * AppEnv's config, stopHeartbeat cancels it, and release stops it and then detaches the channel.
 * Every method and callback reads the session field once into a local, so work that runs after
 * release sees null and does nothing.
 */
package app.heartbeat;

import app.connection.ConnectionChannel;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.util.Log2;
import app.util.CoreUtils;

import app.callback2.ResponseCallback;
import app.heartbeat2.HeartbeatEvent;
import app.heartbeat2.HeartbeatTimeoutEvent;
import app.protocol2.CommandIds;

import conn.codec.ConnPacket;

import app.config.AppEnv;
import app.config.ClientConfig;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class HeartbeatManager {
    public static final UInt16 HEARTBEAT_ID = CommandIds.cmdHeartbeat;

    public ConnectionChannel session;
    /**
     * Non-null only while a schedule is active; start and stop are synchronized on this object and
     * use it as their guard.
     */
    public volatile ScheduledFuture<?> heartbeatFuture;

    public HeartbeatManager(ConnectionChannel session) {
        this.session = session;
    }

    public void release() {
        stopHeartbeat();
        this.session = null;
    }

    public final String describe(String msg) {
        ConnectionChannel session = this.session;
        // Prefixes the channel id, or the text "null" after release, giving for example "[id]
        // msg".
        return String.format("[%s] %s", session == null ? "null" : session.getId(), msg);
    }

    public final void sendHeartbeat() {
        ConnectionChannel session = this.session;
        if (session == null) {
            return;
        }

        Log2.warn("Heartbeat", describe("发送心跳"));
        // Sends HEARTBEAT_ID with no body, passing 15 * 1000L, that is 15000, as the third
        // argument.
        session.buildRequest(HEARTBEAT_ID, null, 15 * 1000L, new ResponseCallback() {
            // Starts at the time the callback is built, and onSuccess resets it, so later
            // round-trip values count from that moment.
            volatile long sendTime = CoreUtils.elapsedRealtime();

            @Override
            public void onComplete() {
                ConnectionChannel session = HeartbeatManager.this.session;
                long rtt = CoreUtils.elapsedRealtime() - sendTime;
                if (session != null) {
                    // Reports the time elapsed since sendTime together with the channel's type and
                    // address.
                    session.notifyEvent(new HeartbeatTimeoutEvent(rtt, session.getType(), session.getAddress()));
                }
            }

            @Override
            public void onSuccess() {
                Log2.debug("Heartbeat", describe("send heartbeat success"));
                sendTime = CoreUtils.elapsedRealtime();
            }

            @Override
            public void onResponse(ConnPacket packet) {
                ConnectionChannel session = HeartbeatManager.this.session;
                // Replies that carry any other command are ignored.
                if (session != null && HEARTBEAT_ID.equals(packet.cmd)) {
                    long rtt = CoreUtils.elapsedRealtime() - sendTime;
                    Log2.warn("Heartbeat", describe(String.format("接收到心跳回包: rtt=%s, code=%s", rtt, packet.resCode)));
                    session.notifyEvent(new HeartbeatEvent(rtt, session.getType()));
                }
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                Log2.info("Heartbeat", describe(String.format("send heartbeat failed, code:%s, msg:%s", code, errorMessage)));
            }
        });
    }

    public synchronized void startHeartbeat() {
        // A second start while a schedule is running does nothing, so repeated calls never stack
        // schedules.
        if (heartbeatFuture != null) return;

        Log2.debug("Heartbeat", describe("start heartbeat"));
        ClientConfig clientConfig = AppEnv.getConfig();
        // The first send comes 2 seconds after start, then one every heartbeatInterval seconds;
        // with an interval of 30 the sends fall at 2, 32 and 62 seconds.
        heartbeatFuture = clientConfig.getExecutor().scheduleAtFixedRate(() -> {
            sendHeartbeat();
        }, 2, clientConfig.heartbeatInterval, TimeUnit.SECONDS);
    }

    public synchronized void stopHeartbeat() {
        if (heartbeatFuture != null) {
            Log2.debug("Heartbeat", describe("stop heartbeat"));
            // cancel(true) also interrupts a send that is already running.
            heartbeatFuture.cancel(true);
            heartbeatFuture = null;
        }
    }

    public static HeartbeatManager create(ConnectionChannel session) {
        return new HeartbeatManager(session);
    }
}
