/*
 * Wraps one Connection2 built by the injected factory and exposes login start, logout, close and
 * request calls on it. start records the login parameter as a re-entry guard. It then attaches a
 * one-shot state listener that turns the first final connect, handshake or login outcome into a
 * ConnCallback result, connects, and subscribes the given handlers. stop clears the parameter so
 * start can run again. close shuts the connection down and drops the reference, and the request
 * helpers delegate straight to the connection.
 */
package app.conn;

import android.text.TextUtils;

import app.conn.handshake2.HandshakeResultEvent;
import app.connstate.ConnStateListener;
import app.connstate.ConnStateNotifier;
import app.event.EventSubscriber;
import app.events.LoginResultEvent;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.net.event.ConnectEventListener;
import app.protocol2.CommandIds;
import scheduling.TimeoutEvent;
import app.util.Log2;
import conn.codec.ConnPacket;
import subscribe.Subscriber;
import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt64;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接管理
 */
public class ConnManager {

    /**
     * Non-null while a login has been started; start refuses to run again until stop resets it to
     * null.
     */
    public volatile UInt64 loginParam = null;
    /**
     * Built once in the constructor and set to null by close, after which getConnection returns
     * null.
     */
    public volatile Connection2 connection;

    /**
     * The three listener lists go to the factory as given; ConnManager keeps no reference to them.
     */
    public ConnManager(ConnFactory connFactory, List<ConnStateListener> stateListeners,
                       List<EventSubscriber> messageListeners,
                       List<ConnectEventListener> eventListeners) {
        connection = connFactory.create(stateListeners, messageListeners, eventListeners);
    }

    /**
     * The guard reads loginParam, so a second start before stop fails at once with code 2001 and
     * changes nothing. Otherwise the parameter is stored first. The login listener is attached
     * before connect so it is registered when connecting begins, and the subscribers are
     * registered last.
     */
    public synchronized void start(UInt64 param, ConnCallback callback, Map<String, Subscriber> subscribers) {
        if (getParam() != null) {
            // The callback is called here without a null check, so callers pass a non-null one.
            callback.onFailure(2001,
                    new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }
        setParam(param);
        final ConnStateListener listener = newLoginListener(callback);
        connection.addListener(listener);
        connection.connect(param);
        registerHandlers(subscribers);
    }

    /**
     * 登出
     */
    public synchronized void stop() {
        // Clearing the parameter first lets a later start pass its guard; onLoginBegin then only
        // queues a disconnected notification on the connection's executor.
        setParam(null);
        connection.onLoginBegin();
    }

    /**
     * A null or empty map does nothing and null values are skipped. Each subscriber is subscribed
     * against the current connection with ConnCallback.EMPTY, so its subscribe outcome is ignored,
     * and the map keys are never used.
     */
    public final void registerHandlers(Map<String, Subscriber> subscribers) {
        if (subscribers == null || subscribers.isEmpty()) {
            return;
        }
        final Collection<Subscriber> values = subscribers.values();
        for (Subscriber handler : values) {
            if (handler != null) {
                handler.subscribe(getConnection(), ConnCallback.EMPTY);
            }
        }
    }

    /**
     * 关闭连接
     */
    public synchronized void close() {
        // Because the field is nulled after shutdown, a second close skips the shutdown call.
        if (connection != null) {
            connection.shutdown();
        }
        connection = null;
    }

    /**
     * Sends the live id as a JSON body with an empty byte payload under the extended command. If
     * putting the key fails, the error is only logged and the request still goes out without it.
     * The callback receives the ack outcome from Connection2.requestWithBytes.
     */
    public void sendLiveId(String liveId, ConnCallback callback) {
        final UInt16 cmd = CommandIds.cmdExtended;
        JSONObject body = new JSONObject();
        try {
            body.put("liveid", liveId);
        } catch (JSONException e) {
            Log2.error("ConnManager", "添加liveid发生异常", e);
        }
        connection.requestWithBytes(cmd, new byte[0], body, callback);
    }

    /**
     * The returned listener reports at most once. Each final path reads the volatile callback into
     * a local, fires it if non-null, then nulls the field and detaches itself from the connection,
     * so later timeouts or failures from retries reach nobody. Codes: 2002 connection failure,
     * 2003 handshake timeout or failure, 2004 login timeout or failure.
     */
    public ConnStateListener newLoginListener(ConnCallback pendingCallback) {
        return new ConnStateListener() {
            public volatile ConnCallback callback = pendingCallback;

            @Override
            public void onEvent(Object e) {
                // Only TimeoutEvent is handled; other event objects are ignored, and a code other
                // than 0 or 1 leaves the callback pending.
                if (e instanceof TimeoutEvent) {
                    // 0: 握手超时, 1: 登录超时
                    int type = ((TimeoutEvent) e).code;
                    // Reading the field once keeps the null check and the call on the same
                    // reference even if another path clears the field meanwhile.
                    ConnCallback callback = this.callback;
                    if (type == 0 && callback != null) {
                        callback.onFailure(2003,
                                new InkeConnException("握手超时, 后续重试..."), null);
                        this.callback = null;
                        getConnection().removeListener(this);
                    }
                    if (type == 1 && callback != null) {
                        callback.onFailure(2004,
                                new InkeConnException("登录超时, 后续重试..."), null);
                        this.callback = null;
                        getConnection().removeListener(this);
                    }
                }
            }

            @Override
            public void onDelay(long delayMs) {
                ConnStateNotifier.notifyDelay(this, delayMs);
            }

            @Override
            public void onAck(HandshakeResultEvent e) {
                ConnStateNotifier.notifyRequest(this, e);
            }

            @Override
            public void onRequest(LoginResultEvent e) {
                // 登录成功
                JSONObject data = null;
                // Null or empty text yields null data, and text that fails to parse as JSON also
                // yields null; success is reported either way.
                String text = e.text;
                if (!TextUtils.isEmpty(text)) {
                    try {
                        data = new JSONObject(text);
                    } catch (JSONException ignored) {
                    }
                }
                ConnCallback callback = this.callback;
                if (callback != null) {
                    callback.onSuccess(data);
                    this.callback = null;
                    getConnection().removeListener(this);
                }
            }

            @Override
            public void onResponse(LoginResultEvent e) {
                // 登录失败
                ConnCallback callback = this.callback;
                // Unlike the timeout path, this message carries the result code from the event.
                if (callback != null) {
                    callback.onFailure(2004,
                            new InkeConnException("登录失败," + e.resCode + "正在重试.."), null);
                    this.callback = null;
                    getConnection().removeListener(this);
                }
            }

            @Override
            public void onSendResult(HandshakeResultEvent e) {
                // 握手失败
                ConnCallback callback = this.callback;
                if (callback != null) {
                    callback.onFailure(2003,
                            new InkeConnException("握手失败," + e.resCode + "正在重试.."), null);
                    this.callback = null;
                    getConnection().removeListener(this);
                }
            }

            @Override
            public void onBatchReceived(List<ConnectFail> events) {
                // 连接失败
                ConnCallback callback = this.callback;
                // Any batch, even an empty one, produces 2002; the individual failures in the list
                // are not inspected.
                if (callback != null) {
                    callback.onFailure(2002,
                            new InkeConnException("建连失败, 正在重试..."), null);
                    this.callback = null;
                    getConnection().removeListener(this);
                }
            }

            // The remaining callbacks never touch the pending callback. They only relay to
            // ConnStateNotifier with this listener, so they cannot complete the start request.
            @Override
            public void onPayload(ConnectFailureBatch events) {
                ConnStateNotifier.notifyPayload(this, events);
            }

            @Override
            public void onStatus(AddressBatch infos) {
                ConnStateNotifier.notifyStatus(this, infos);
            }

            @Override
            public void onError(ConnectReport info) {
                ConnStateNotifier.notifyError(this, info);
            }

            @Override
            public void onTimeout(long timerId) {
                ConnStateNotifier.notifyTimeout(this, timerId);
            }

            @Override
            public void onIdle() {
                ConnStateNotifier.notifyIdle(this);
            }

            @Override
            public void onMessage(ConnPacket packet) {
                ConnStateNotifier.notifyMessage(this, packet);
            }

            @Override
            public void onDevicesFound(List<ConnectCancel> events) {
                ConnStateNotifier.notifyDevices(this, events);
            }

            @Override
            public void onDisconnected() {
                ConnStateNotifier.notifyDisconnected(this);
            }

            @Override
            public void onConnected() {
                ConnStateNotifier.notifyConnected(this);
            }

            @Override
            public void onReady() {
                ConnStateNotifier.notifyReady(this);
            }

            @Override
            public void onPacketsSent(ConnectSuccess event, List<ConnectFail> failures) {
                ConnStateNotifier.notifyPacketsSent(this, event, failures);
            }
        };
    }

    /**
     * Synchronized with start, stop and close, so a caller never reads the field midway through
     * one of them; returns null after close.
     */
    public synchronized Connection2 getConnection() {
        return connection;
    }

    /**
     * Plain read of the volatile field, used by start's re-entry guard.
     */
    public UInt64 getParam() {
        return loginParam;
    }

    /**
     * Delegates to Connection2.isReady, which in turn asks the state machine's isStopped.
     */
    public boolean isActive() {
        return connection.isReady();
    }

    public void closeChannels() {
        connection.closeActiveChannels();
    }

    /**
     * Returns the packet built by Connection2.request; on an ack the callback gets success with
     * null data.
     */
    public ConnPacket request(UInt16 cmd, JSONObject data, ConnCallback callback) {
        return connection.request(cmd, data, callback);
    }

    public void setParam(UInt64 loginParam) {
        this.loginParam = loginParam;
    }
}
