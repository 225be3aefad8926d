/*
 * Drives a login exchange over one ConnectionChannel. login() marks the attempt pending, sends the
 * client config JSON tagged with loginCommand and arms a timeout timer. Incoming packets reach
 * onPacket, and a loginCommand packet cancels the timer, resets the backoff and then goes to
 * onLoginSuccess or onLoginFailed. A failure from either the send callback or the server reports a
 * LoginResultEvent and schedules another login() through the backoff. The volatile flags are read
 * from other threads, and reset() drops the channel so that later login, success and failure calls
 * do nothing.
 */
package app.login;

import app.protocol2.CommandIds;
import app.protocol2.StatusCodes;
import app.connection.ConnectionChannel;
import app.util.CoreUtils;
import app.util.Log2;
import app.events.LoginResultEvent;
import app.events.LoginTimeoutEvent;
import app.callback2.AckCallback;
import conn.codec.ConnPacket;
import scheduling.Backoff;
import scheduling.DelayedTask;
import app.config.AppEnv;
import app.config.ClientConfig;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class LoginManager {
    public static final UInt16 loginCommand = CommandIds.cmdSessionEnd;

    public ConnectionChannel session;
    public volatile boolean loginPending;
    public volatile boolean loggedIn;
    /**
     * Set at each login() and subtracted from the clock in the result paths to give the elapsedMs
     * carried by LoginResultEvent.
     */
    public volatile long startTime = CoreUtils.elapsedRealtime();
    /**
     * Runs reportConnect after the configured loginTimeoutMs unless onLoginResponse or reset()
     * cancels it first.
     */
    public final DelayedTask timeoutTimer;
    /**
     * Paces scheduleRetry; it is reset by any login response and cancelled by reset().
     */
    public final Backoff retryBackoff;
    /**
     * Set by a busy status in onPacket; the next login() adds is_reload to its body and then
     * clears it.
     */
    public volatile boolean reloadRequired = false;

    public LoginManager(ConnectionChannel conn) {
        this.session = conn;
        ClientConfig clientConfig = AppEnv.getConfig();
        this.timeoutTimer = new DelayedTask(clientConfig.getExecutor(), clientConfig.loginTimeoutMs, TimeUnit.MILLISECONDS);
        this.retryBackoff = new Backoff(400, 1.5f, 2000);
    }

    public static LoginManager create(ConnectionChannel conn) {
        return new LoginManager(conn);
    }

    /**
     * After this call login() returns at once until a channel is assigned to session again.
     */
    public void reset() {
        this.loginPending = false;
        this.loggedIn = false;
        this.retryBackoff.cancel();
        this.timeoutTimer.cancel();
        this.session = null;
    }

    /**
     * Reached only from the timeout task; the event carries the configured delay, not a measured
     * elapsed time.
     */
    private void reportConnect(final ConnectionChannel channel) {
        channel.notifyEvent(new LoginTimeoutEvent(this.timeoutTimer.getDelayMillis(), channel.getType(), channel.getAddress()));
    }

    /**
     * Called for each object that applyLoginData's parser hands over; the gid becomes the
     * channel's saved id.
     */
    private void onLoginResult(ConnectionChannel channel, JSONObject jsonObject) {
        String gid = jsonObject.optString("gid");
        Log2.warn("Login", this.formatLog("login result, gid: " + gid + ", retCode: " + jsonObject.optInt("retcode")));
        channel.saveChannelId(gid);
    }

    /**
     * Prefixes the channel id, or the literal null once detached, so log lines from different
     * connections can be told apart.
     */
    public final String formatLog(String msg) {
        ConnectionChannel current = this.session;
        return String.format("[%s] %s", current == null ? "null" : current.getId(), msg);
    }

    public boolean isLoginPending() {
        return this.loginPending;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void login() {
        final ConnectionChannel session = this.session;
        if (session == null) {
            return;
        }
        // The flags are set before anything is sent, so a caller polling isLoginPending sees the
        // attempt at once.
        this.loginPending = true;
        this.loggedIn = false;
        this.startTime = CoreUtils.elapsedRealtime();
        JSONObject loginBody = AppEnv.getConfig().getConfigJson();
        // The reload marker goes into only the first login after a busy status, because the flag
        // is cleared right after.
        if (this.reloadRequired) {
            markReload(loginBody);
            this.reloadRequired = false;
        }
        Log2.warn("Login", this.formatLog("ready to login"));
        session.dispatchSending(session.getClock(), session.getAddress());
        JSONObject msgHeader = new JSONObject();
        // A JSONException here is only printed, and the message then goes out with an empty
        // header.
        try {
            msgHeader.put("proto-type", session.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        session.buildObjectMessage(loginCommand, loginBody, msgHeader, new AckCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                Log2.info("Login", LoginManager.this.formatLog(String.format("login send outbound failed: code=%s msg=%s", errCode, errMsg)));
                // onLoginFailed schedules the one retry.
                LoginManager.this.onLoginFailed(UInt16.valueOf(errCode), errMsg);
            }

            // A successful send only logs; login state changes only when onPacket delivers the
            // server's response.
            @Override
            public void onSuccess() {
                Log2.warn("Login", LoginManager.this.formatLog("login send success"));
            }
        });
        // Armed after the send. If no loginCommand packet arrives in time, the captured channel
        // gets a LoginTimeoutEvent, but no retry is started from here.
        this.timeoutTimer.schedule(new Runnable() {
            @Override
            public void run() {
                reportConnect(session);
            }
        });
    }

    /**
     * Changes the body in place. A JSONException is rethrown unchecked rather than ignored.
     */
    public final void markReload(JSONObject jsonBody) {
        try {
            jsonBody.put("is_reload", true);
        } catch (JSONException ex) {
            throw new RuntimeException("impossible", ex);
        }
    }

    /**
     * Ignored once reset() has cleared the channel. Otherwise it clears both flags, reports a
     * failed LoginResultEvent with the time since startTime, and queues a retry.
     */
    public final void onLoginFailed(UInt16 errCode, String errMsg) {
        final ConnectionChannel session = this.session;
        if (session != null) {
            long elapsedMs = CoreUtils.elapsedRealtime() - this.startTime;
            this.loginPending = false;
            this.loggedIn = false;
            Log2.verbose("Login", this.formatLog("login failed, reLogin"));
            session.dispatchResume(new LoginResultEvent(false, errMsg, errCode, elapsedMs, session.getType(), session.getClock(), session.getAddress()));
            scheduleRetry();
        }
    }

    /**
     * login() runs on the config executor through the throttled backoff, so repeated failures do
     * not resend immediately.
     */
    public final void scheduleRetry() {
        this.retryBackoff.runThrottled(AppEnv.getConfig().getExecutor(), new Runnable() {
            @Override
            public void run() {
                login();
            }
        });
    }

    /**
     * Both outcomes cancel the timeout and reset the backoff first. CoreUtils.hasDefaultType
     * decides success; otherwise resCode becomes the failure's error code.
     */
    public final void onLoginResponse(ConnPacket packet) {
        Log2.warn("Login", this.formatLog("login response: " + packet));
        this.retryBackoff.reset();
        this.timeoutTimer.cancel();
        if (CoreUtils.hasDefaultType(packet)) {
            onLoginSuccess(packet);
        } else {
            onLoginFailed(packet.resCode, "server code = " + packet.resCode);
        }
    }

    /**
     * loggedIn is set before applyLoginData parses the body, and the success event carries the raw
     * JSON text and resCode.
     */
    public final void onLoginSuccess(final ConnPacket packet) {
        final ConnectionChannel session = this.session;
        if (session != null) {
            long elapsedMs = CoreUtils.elapsedRealtime() - this.startTime;
            this.loginPending = false;
            this.loggedIn = true;
            applyLoginData(packet);
            Log2.warn("Login", this.formatLog("login success"));
            session.onLoginResult(new LoginResultEvent(true, packet.getJsonText(), packet.resCode, elapsedMs, session.getType(), session.getClock(), session.getAddress()));
        }
    }

    public final void applyLoginData(ConnPacket packet) {
        final ConnectionChannel session = this.session;
        if (session != null) {
            // Objects that parseBusBuf passes to the lambda go to onLoginResult, which stores each
            // gid on this same channel.
            CoreUtils.parseBusBuf(packet.getBodyJson(), jsonObject -> onLoginResult(session, jsonObject));
        }
    }

    /**
     * Resends the config body under loginCommand without touching the flags, timer or backoff; a
     * send failure is only logged and never retried.
     */
    public void refreshAtomInfo() {
        ConnectionChannel session = this.session;
        if (session == null) {
            return;
        }
        JSONObject loginBody = AppEnv.getConfig().getConfigJson();
        session.buildJsonMessage(loginCommand, loginBody, new AckCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                Log2.info("Login", LoginManager.this.formatLog(String.format("refreshAtomInfo send failed: code=%s msg=%s", errCode, errMsg)));
            }

            @Override
            public void onSuccess() {
                Log2.warn("Login", LoginManager.this.formatLog("refreshAtomInfo send success"));
            }
        });
    }

    /**
     * A loginCommand packet completes the login. Any other packet with a busy resCode clears
     * loginPending and marks the next login as a reload, but it schedules no retry and leaves
     * loggedIn as it is.
     */
    public void onPacket(ConnPacket packet) {
        if (loginCommand.equals(packet.cmd)) {
            onLoginResponse(packet);
        } else if (packet.resCode.equals(StatusCodes.statusBusy)) {
            this.reloadRequired = true;
            this.loginPending = false;
        }
    }
}
