/*
 * Runs the session-start handshake for one ConnectionChannel and reacts to server replies that
 * call for a new one. startHandshake builds an RSA-wrapped HandshakeRequest, keeps its random key
 * as handshakeToken, sends the request and arms a timeout timer. dispatchReply passes the answer
 * to onHandshakeReply, which cancels the timer and then either installs an RC4 session codec from
 * the decrypted key or reports failure. Failures, key expiry and busy or timeout codes lead to
 * scheduleRehandshake, which reruns startHandshake through the Backoff. reset detaches the
 * channel, so later start and failure calls do nothing.
 */
package app.conn.handshake;

import app.callback2.AckCallback;
import app.conn.handshake2.HandshakeErrorEvent;
import app.conn.handshake2.HandshakeResultEvent;
import app.conn.handshake2.HandshakeTimeoutEvent;
import app.connection.ConnectionChannel;
import app.config.AppEnv;
import app.crypto2.Rc4;
import app.crypto2.Rc4Codec;
import app.crypto2.RsaKey;
import app.net.address.HostAddress;
import app.protocol2.CommandIds;
import app.protocol2.StatusCodes;
import app.util.CoreUtils;
import app.util.Log2;

import conn.codec.ConnPacket;

import scheduling.Backoff;
import scheduling.DelayedTask;

import tech.fenmeria.comm.conn.core.uint.UInt16;

import unsigned.UInt64;

import org.json.JSONObject;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HandshakeManager {
    /**
     * dispatchReply treats a packet with this command id as the handshake answer, whatever its
     * result code.
     */
    public static final UInt16 handshakeCommand = CommandIds.cmdSessionStart;

    /**
     * Elapsed-realtime mark of the latest start. Success and failure both subtract it to report
     * how long the attempt took.
     */
    public volatile long lastHandshakeTime = CoreUtils.elapsedRealtime();

    /**
     * Set by startHandshake and cleared by onHandshakeSuccess and reset.
     */
    public volatile boolean handshaking = false;

    public volatile boolean handshaked = false;

    /**
     * The random key sent in the latest request. Handshake replies and key-expiry bodies are
     * RC4-decrypted with it, so a new startHandshake, which replaces it, makes bodies encrypted
     * under the old key unreadable.
     */
    public volatile String handshakeToken = "";

    public final Backoff backoff;

    /**
     * One timer per manager, delayed by the configured handshakeTimeoutMs. Its delay is also the
     * value the timeout report carries.
     */
    public final DelayedTask timeoutTimer;

    public ConnectionChannel connection;

    public HandshakeManager(ConnectionChannel connection) {
        this.connection = connection;
        // One Backoff shared by every retry path. onHandshakeReply and reset return it to its
        // starting state.
        this.backoff = new Backoff(400, 1.5F, 2000);
        this.timeoutTimer = new DelayedTask(AppEnv.getConfig().getExecutor(), AppEnv.getConfig().handshakeTimeoutMs, TimeUnit.MILLISECONDS);
    }

    public final String formatLog(String message) {
        ConnectionChannel connection = this.connection;
        return String.format(
                "[%s] %s",
                connection == null ? "null" : connection.getId(), message
        );
    }

    /**
     * Only reports the timeout. It neither retries nor closes the channel.
     */
    private void sendTimeoutReport(ConnectionChannel connection) {
        connection.notifyEvent(new HandshakeTimeoutEvent(timeoutTimer.getDelayMillis(), connection.getType(), connection.getAddress()));
    }

    public void startHandshake() {
        // The local copy keeps the same channel for the callbacks below even if reset clears the
        // field later.
        final ConnectionChannel connection = this.connection;
        if (connection == null) {
            return;
        }

        UInt64 sourceClock = connection.getClockSource();
        handshaking = true;
        handshaked = false;
        Log2.warn("Handshake", formatLog("start handshake"));
        lastHandshakeTime = CoreUtils.elapsedRealtime();

        HandshakeRequest request = new HandshakeRequest(sourceClock, AppEnv.getConfig());
        // The token is stored before sending, so a reply that arrives quickly already finds the
        // matching key.
        handshakeToken = request.getRandomKey();
        final byte[] handshakeMessage;
        try {
            handshakeMessage = request.encode();
        } catch (RuntimeException e) {
            // The RSA step throws without a usable public key: the handshake fails (and is retried),
            // as a refused one does, instead of leaving the start waiting for an answer.
            onHandshakeFailed(StatusCodes.statusFailed, "handshake request not built: " + e.getMessage());
            return;
        }
        final JSONObject extra = request.buildExtra();

        AckCallback ackCallback = new AckCallback() {
            @Override
            public void onSuccess() {
                Log2.warn("Handshake", formatLog("send handshake request success"));
            }

            @Override
            public void onFailure(final int errorCode, final String errorDescription) {
                Log2.info("Handshake",
                        formatLog(String.format(
                                "send handshake request failed, code=%s  cause=%s",
                                errorCode, errorDescription
                        ))
                );

                // onHandshakeFailed schedules the one retry.
                onHandshakeFailed(UInt16.valueOf(errorCode), String.format("outbound send failed: code=%s", errorCode));
            }
        };

        // Opening is announced before the request is queued. The timer is armed after sending
        // starts, and any reply cancels it in onHandshakeReply.
        connection.dispatchOpening(sourceClock.value, connection.getAddress());
        connection.buildBinaryMessage(handshakeCommand, handshakeMessage, extra, ackCallback);
        timeoutTimer.schedule(() -> sendTimeoutReport(connection));
    }

    /**
     * Reports failure with the time since the last start, then asks for a throttled retry whenever
     * a channel is still attached.
     */
    public final void onHandshakeFailed(UInt16 code, String reason) {
        ConnectionChannel connection = this.connection;
        if (connection != null) {
            long time = CoreUtils.elapsedRealtime() - lastHandshakeTime;
            Log2.verbose("Handshake", formatLog("on handshake failed, now retry: " + reason));

            HostAddress address = connection.getAddress();
            connection.dispatchRequest(new HandshakeResultEvent(false, code, time, connection.getType(), connection.getClock(), reason, address));
            scheduleRehandshake("handshake failed");
        }
    }

    /**
     * Sets the flags before decrypting. If the body does not parse as JSON with a key field,
     * handshaked goes back to false and the attempt counts as a failure, which schedules a retry.
     */
    public final void onHandshakeSuccess(ConnPacket packet) {
        handshaked = true;
        handshaking = false;

        ConnectionChannel connection = this.connection;
        if (connection != null) {
            long cost = CoreUtils.elapsedRealtime() - lastHandshakeTime;
            // rc4-decrypt the body with the handshake token
            byte[] values = Rc4.crypt(packet.getBodyBytes(), handshakeToken);
            KeyResponse res;
            try {
                res = KeyResponse.fromJson(CoreUtils.bytesToString(values));
            } catch (RuntimeException e) {
                handshaked = false;
                onHandshakeFailed(StatusCodes.statusFailed, "handshake response not readable: " + e.getMessage());
                return;
            }
            // From here on the channel codes traffic with the RC4 key the server returned, not
            // with the handshake token.
            connection.setSessionHandler(new Rc4Codec(res.key));
            Log2.warn("Handshake", formatLog("handshake success"));

            HostAddress address = connection.getAddress();
            connection.onHandshakeResult(new HandshakeResultEvent(true, packet.resCode, cost, connection.getType(), connection.getClock(), "success", address));
        }
    }

    /**
     * Any reply, good or bad, resets the backoff and stops the timeout, so no timeout report
     * follows a reply. On a failed reply, resCode serves as both the reported code and the reason
     * text.
     */
    public final void onHandshakeReply(ConnPacket packet) {
        backoff.reset();
        timeoutTimer.cancel();
        if (CoreUtils.hasDefaultType(packet)) {
            onHandshakeSuccess(packet);
        } else {
            onHandshakeFailed(packet.resCode, "server code = " + packet.resCode);
        }
    }

    /**
     * The body, RC4-decrypted with the current token, is the new RSA key text. It replaces the key
     * that the next HandshakeRequest reads, and a throttled rehandshake follows. If decoding,
     * parsing or storing fails, a HandshakeErrorEvent is sent and no rehandshake is scheduled.
     */
    public final void onKeyExpired(ConnPacket packet) {
        try {
            // rc4-decrypt the body with the handshake token
            byte[] values = Rc4.crypt(packet.getBodyBytes(), handshakeToken);
            String newRsaKey = CoreUtils.bytesToString(values);

            Log2.verbose("Handshake", formatLog("rsa key 过期, new key: " + newRsaKey));

            RsaKey key = RsaKey.parse(newRsaKey);
            AppEnv.getConfig().getRsaManager().setKey(key);
            scheduleRehandshake("rsa key expired");
        } catch (Exception e) {
            ConnectionChannel connection = this.connection;
            if (connection != null) {
                connection.notifyEvent(new HandshakeErrorEvent(connection.getType(), e));
            }
        }
    }

    /**
     * Does not start at once. startHandshake is handed to the Backoff on the shared executor,
     * which spaces out repeated triggers.
     */
    public final void scheduleRehandshake(String reason) {
        Log2.warn("Handshake", formatLog(String.format("reHandshake for reason: %s", reason)));
        ScheduledExecutorService executor = AppEnv.getConfig().getExecutor();
        backoff.runThrottled(executor, this::startHandshake);
    }

    /**
     * A handshake command is handled first, whatever its code. Other packets are checked for the
     * denied, busy and timeout codes in that order, and any other code is ignored.
     */
    public void dispatchReply(ConnPacket packet) {
        if (packet.cmd.equals(handshakeCommand)) {
            onHandshakeReply(packet);
            return;
        }

        if (packet.resCode.equals(StatusCodes.statusDenied)) {
            // reHandshake including rsa key updating
            onKeyExpired(packet);
            return;
        }

        if (packet.resCode.equals(StatusCodes.statusBusy)) {
            // server reboot
            scheduleRehandshake("server reboot");
            return;
        }

        if (packet.resCode.equals(StatusCodes.statusTimeout)) {
            scheduleRehandshake("rc4 expired");
        }
    }

    public boolean isHandshakeDone() {
        return handshaked;
    }

    /**
     * Clearing connection makes later startHandshake and onHandshakeFailed calls return at once.
     * Cancelling the timer stops a pending timeout report from firing.
     */
    public void reset() {
        handshaking = false;
        handshaked = false;
        timeoutTimer.cancel();
        backoff.reset();
        connection = null;
    }

    public static HandshakeManager create(ConnectionChannel connection) {
        return new HandshakeManager(connection);
    }
}
