/*
 * login sends the request and arms the timer; onResponse, registered on the channel, picks out the
 * answer by its command. Whichever of success, fail, onTimeout or an outside close comes first
 * sets finished through close, and every later path returns early, so the callback hears one
 * outcome. waiting marks a request that is still unanswered, so close reports a cancel only then.
 * An instance serves one login: once closed, login does nothing.
 */
package net.login;

import app.connection3.ConnectionStateHub;
import app.connection3.PacketListener;
import app.probe.RadarContext;
import app.protocol.CommandCodes;
import app.util.CoreUtils;
import app.util.Log2;

import inke.protocol.ProtocolPacket;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import net.tcpping.TcpPingListener;
import scheduling.DelayedTask;
import tcpping.TcpPingClient;
import tech.fenmeria.tcpping.conn.phase.login.exp.LoginFailedException;
import tech.fenmeria.tcpping.conn.phase.login.exp.LoginTimeoutException;

/**
 * The TCP ping's third step, after the handshake: sends the login command with the device's common
 * parameters (RadarContext.getRawInfo) and waits for its answer, as the long connection logs in
 * (app.login.LoginManager); a failure, a timeout (the context's read timeout) or a close before the
 * answer fails with 2004.
 */
public class TcpPingLogin {
    public static final int ERROR_CODE = 2004;

    public final RadarContext config;
    public final TcpPingClient channel;
    public final ConnectionStateHub reporter;
    public final LoginCallback callback;
    public final DelayedTask timer;
    /**
     * Kept in a field so that close removes the same reference that was added; a new method
     * reference would be a different object.
     */
    public final PacketListener messageListener = this::onResponse;

    /**
     * Volatile because the channel, the timer and callers may run on different threads; the state
     * changes themselves happen under the instance lock.
     */
    public volatile long startTime = 0;
    public volatile boolean waiting = false;
    public volatile boolean finished = false;

    public TcpPingLogin(RadarContext config, TcpPingClient channel, ConnectionStateHub reporter, LoginCallback callback) {
        this.config = config;
        this.channel = channel;
        this.reporter = reporter;
        this.callback = callback;
        this.timer = new DelayedTask(config.getScheduler(), config.getReadTimeout(), TimeUnit.MILLISECONDS);
        // Registered at construction and removed only in close.
        channel.addOutboundHandler(messageListener);
    }

    public void login(final TcpPingListener listener) {
        if (finished) {
            return;
        }
        waiting = true;
        Log2.debug("TcpPingLogin", "3. login");
        reporter.onLoginStart();
        startTime = System.currentTimeMillis();

        JSONObject body;
        try {
            // When the parameters can't be read, the login goes out with an empty body rather than
            // failing.
            body = config.getRawInfo();
        } catch (Exception e) {
            body = new JSONObject();
        }
        channel.sendRequest(CommandCodes.heartbeatRequest, body, new TcpPingListener() {
            @Override
            public void onSuccess(JSONObject data, long cost) {
                // A written request only reaches the listener, with the time since start; the
                // login keeps waiting for the answer or the timer.
                if (listener != null) {
                    listener.onSuccess(null, System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onFailure(int code, Throwable cause, JSONObject data, long cost) {
                long elapsed = System.currentTimeMillis() - startTime;
                // The login fails first with 2004, then the listener gets the send's own code.
                fail(new LoginFailedException("outbound msg send failed: code=" + code + ", " + cause
                        + ", channel error=" + channel.getError()), elapsed);
                if (listener != null) {
                    listener.onFailure(code, cause, data, elapsed);
                }
            }
        });
        // Armed after sending: if sendRequest already failed synchronously, close has run, and
        // onTimeout later returns early on finished.
        timer.schedule(this::onTimeout);
    }

    public final void onResponse(ProtocolPacket inbound) {
        // A fast exit outside the lock; the success path checks finished again under the lock,
        // since a timeout may fire in between.
        if (finished || !CommandCodes.heartbeatRequest.equals(inbound.cmd)) {
            return;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        // Cancelled as soon as the answer arrives, so the timer can't also report a timeout for
        // it.
        timer.cancel();
        if (CoreUtils.isSuccess(inbound)) {
            synchronized (this) {
                if (finished) {
                    return;
                }
                waiting = false;
                reporter.onLoginSuccess(elapsed);
                callback.onSuccess(elapsed);
                close();
            }
        } else {
            fail(new LoginFailedException("login failed from server: code=" + inbound.rescode.unsignedValue()
                    + ", " + inbound.text), elapsed);
        }
    }

    private synchronized void fail(Exception cause, long elapsed) {
        if (finished) {
            return;
        }
        waiting = false;
        reporter.onLoginFailed(elapsed);
        callback.onFailure(ERROR_CODE, cause, elapsed);
        close();
    }

    private synchronized void onTimeout() {
        if (finished) {
            return;
        }
        waiting = false;
        // The reported cost is the configured delay, not a measured time.
        reporter.onLoginTimeout(timer.getDelayMillis());
        callback.onFailure(ERROR_CODE, new LoginTimeoutException("login timeout, channel error=" + channel.getError()),
                timer.getDelayMillis());
        close();
    }

    public synchronized void close() {
        if (finished) {
            return;
        }
        // Set before any callback, so a callback that calls close or fail again returns at once.
        finished = true;
        channel.removeOutboundHandler(messageListener);
        timer.cancel();
        // Still true only when close comes from outside while the answer is pending; the result
        // paths clear it first, so they don't also report a cancel.
        if (waiting) {
            waiting = false;
            long elapsed = System.currentTimeMillis() - startTime;
            reporter.onLoginCancel(elapsed);
            callback.onFailure(ERROR_CODE, new LoginFailedException("shutdown manually"), elapsed);
        }
    }
}
