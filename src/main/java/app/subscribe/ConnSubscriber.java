/*
 * Subscribes a key on every channel of a connection, keeps channels added later subscribed, and
 * undoes both. subscribe stores the connection, registers channelListener with the registry and
 * calls subscribeChannel on each active channel, folding the per-channel results into one
 * callback. subscribeChannel sends through doSubscribe at once, or waits until the channel's login
 * finishes. unsubscribe clears the shared volatile connection field, which makes pending login
 * waits fail, then removes the listener and sends unsubscribe requests through unsubscribeChannel.
 * Per-channel outcomes are also dispatched as events on the connection.
 */
package app.subscribe;

import app.callback2.ResponseCallback;
import app.conn.CallbackUtils;
import app.conn.ConnCallback;
import app.conn.Connection2;
import app.conn.handshake2.HandshakeResultEvent;
import app.connection.ConnectionChannel;
import app.config.AppEnv;
import app.event.subscribe.StartSubscribeEvent;
import app.event.subscribe.StartUnSubscribeEvent;
import app.event.subscribe.SubscribeResultEvent;
import app.event.subscribe.SubscribeTimeoutEvent;
import app.event.subscribe.UnsubscribeTimeoutEvent;
import app.events.LoginResultEvent;
import app.events2.EventHelper;
import app.net.address.HostAddress;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;
import app.net.event.ConnectEventDefaults;
import app.net.event.ConnectEventListener;
import app.protocol2.CommandIds;
import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;
import app.tasks.TaskListeners;
import app.tasks.TaskRegistry;
import app.util.CoreUtils;
import app.util.Log2;

import conn.codec.ConnPacket;

import subscribe.SubscribeParams;
import subscribe.SubscriberBase;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.uint.UInt16;

public class ConnSubscriber extends SubscriberBase {
    private static final String TAG = "ConnSubscriber";

    /**
     * Set by subscribe and cleared by unsubscribe; callbacks read it again later to learn whether
     * an unsubscribe happened while they waited.
     */
    public volatile Connection2 connection;

    public ConnSubscriber(String subscribeId) {
        super(subscribeId);
    }

    /**
     * replyType is replyTypeFirst from subscribe, replyTypeThird for channels added later and
     * replyTypeSecond for unsubscribe.
     */
    public final ConnPacket buildSubscribeMessage(Connection2 connection, String subscribeKey, UInt16 replyType) {
        SubscribeParams params = SubscribeParams.create(subscribeKey);
        ConnPacket message = params.buildRequest(connection, replyType);
        return message;
    }

    public final long currentTime() {
        return AppEnv.getInstance().elapsedMillis();
    }

    /**
     * The callback gets success when the first channel subscribes, or a single failure listing
     * every reason once all channels have failed.
     */
    public synchronized void subscribe(Connection2 connection, final ConnCallback callback) {
        this.connection = connection;

        TaskRegistry taskRegistry = connection.getChannelManager();
        // The listener is registered before the empty check, so it stays registered even when this
        // call fails with 2002, and channels that appear later are still subscribed.
        taskRegistry.addListener(channelListener);

        // 对每个频道进行订阅
        Collection<ConnectionChannel> channels = taskRegistry.getActiveTasks().values();
        final int channelSize = channels.size();
        if (channelSize == 0) {
            CallbackUtils.notifyFailure(callback, 2002, new InkeConnException("no active channel now, retry later..."), null);
            return;
        }

        // subscribed marks the first success, and count counts callbacks until a success. With
        // three channels, fail, fail, fail brings count to 3 and reports failure. With fail,
        // success, fail, success is reported on the second callback, and the third callback
        // returns before counting.
        final AtomicBoolean subscribed = new AtomicBoolean(false);
        final AtomicInteger count = new AtomicInteger(0);
        final CopyOnWriteArraySet<String> subscribeFailList = new CopyOnWriteArraySet<>();

        for (ConnectionChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            subscribeChannel(channel, SubscribeParams.replyTypeFirst, new ConnCallback() {
                @Override
                public void onFailure(int code, Throwable cause, JSONObject rsp) {
                    subscribeFailList.add(String.format("code=%s, cause=%s, rsp=%s", code, cause, rsp));
                    // After a success, later failures are still recorded but are neither counted
                    // nor reported.
                    if (subscribed.get()) {
                        return;
                    }

                    // 如果没有成功的消息回调，且已失败的消息回调数量等于频道的总数，则广播订阅失败的消息
                    if (count.incrementAndGet() == channelSize) {
                        CallbackUtils.notifyFailure(callback, -1, new InkeConnException(String.valueOf(subscribeFailList) + ", retry later..."), null);
                    }
                }

                @Override
                public void onSuccess(JSONObject result) {
                    count.incrementAndGet();
                    // compareAndSet lets only the first success reach the caller.
                    if (subscribed.compareAndSet(false, true)) {
                        CallbackUtils.notifySuccess(callback, null);
                    }
                }
            });
        }
    }

    /**
     * Keeps channels that join the registry after subscribe subscribed; they use replyTypeThird
     * and pass no caller callback.
     */
    public final TaskRegistry.Listener channelListener = new TaskRegistry.Listener() {
        @Override
        public void onAdded(ConnectionChannel channelTask) {
            subscribeChannel(channelTask, SubscribeParams.replyTypeThird, null);
        }

        @Override
        public void onRemoved(ConnectionChannel channelTask) {
            TaskListeners.notifyListener(this, channelTask);
        }
    };

    /**
     * Fails at once with -1 when unsubscribe has cleared the connection, and with 2002 when the
     * connection is shut down; otherwise it sends now or after the channel's login finishes.
     */
    public final void subscribeChannel(final ConnectionChannel channel, final UInt16 action, final ConnCallback connCallback) {
        // Read once into a local so both checks and the send use the same object, even if
        // unsubscribe clears the field meanwhile.
        final Connection2 myConnection = connection;
        if (myConnection == null) {
            CallbackUtils.notifyFailure(connCallback, -1, new InkeConnException("no connection obj, has been unsubscribed?"), null);
            return;
        }

        if (myConnection.isShutdown()) {
            CallbackUtils.notifyFailure(connCallback, 2002, new InkeConnException("this connection has been shutdown"), null);
            return;
        }

        // When isReconnecting() is true the channel is treated as logged in, and the request goes
        // out at once.
        if (channel.isReconnecting()) {
            doSubscribe(myConnection, channel, action, connCallback);
        } else {
            // 频道尚未登录，等待其登录完成事件
            final AtomicBoolean callbackCalled = new AtomicBoolean(false);
            // Only onError and onRequestEnd act for this subscribe; the other callbacks forward to
            // shared defaults and helpers. callbackCalled lets only one of onError, onRequestEnd
            // and the re-check below handle this channel.
            final ConnectEventListener taskListener = new ConnectEventListener() {

                @Override
                public void onRequestStart(LoginResultEvent request) {
                    ConnectEventDefaults.onRequestStart(this, request);
                }

                @Override
                public void onReport(FailureRecord report) {
                    EventHelper.sendReport(this, report);
                }

                @Override
                public void onResponseStart(HandshakeResultEvent response) {
                    ConnectEventDefaults.onResponseStart(this, response);
                }

                @Override
                public void onResponseEnd(HandshakeResultEvent response) {
                    ConnectEventDefaults.onResponseEnd(this, response);
                }

                @Override
                public void onConnectFail(ConnectFail failure) {
                    ConnectEventDefaults.onConnectFail(this, failure);
                }

                @Override
                public void onConnectCancel(ConnectCancel cancel) {
                    ConnectEventDefaults.onConnectCancel(this, cancel);
                }

                @Override
                public void onConnectionAcquired(long tookMs, HostAddress hostAddress) {
                    ConnectEventDefaults.onConnectionAcquired(this, tookMs, hostAddress);
                }

                @Override
                public void onConnectionIdle(long tookMs, HostAddress hostAddress) {
                    ConnectEventDefaults.onConnectionIdle(this, tookMs, hostAddress);
                }

                @Override
                public void onConnectionReleased(long tookMs, HostAddress hostAddress) {
                    ConnectEventDefaults.onConnectionReleased(this, tookMs, hostAddress);
                }

                @Override
                public void onConnectStart(HostAddress hostAddress) {
                    ConnectEventDefaults.onConnectStart(this, hostAddress);
                }

                @Override
                public void onConnectSuccess(ConnectSuccess success) {
                    ConnectEventDefaults.onConnectSuccess(this, success);
                }

                @Override
                public void onEvent(Object event) {
                    EventHelper.sendEvent(this, event);
                }

                @Override
                public void onState(ResponseRecord state) {
                    EventHelper.sendState(this, state);
                }

                /**
                 * 订阅时订阅任务失败
                 */
                @Override
                public void onError(RequestRecord channelTask) {
                    // The listener removes itself first so it does not fire again for this
                    // channel.
                    channel.removeInterceptor(this);
                    if (callbackCalled.compareAndSet(false, true)) {
                        CallbackUtils.notifyFailure(connCallback, -1, new InkeConnException("subscribe is failed, because channel is closed"), null);
                    }
                }

                @Override
                public void onRequestEnd(LoginResultEvent loginTask) {
                    channel.removeInterceptor(this);
                    if (callbackCalled.compareAndSet(false, true)) {
                        // Reads the field rather than myConnection, because unsubscribe may have
                        // set it to null while the login was pending.
                        Connection2 currentConnection = connection;
                        // 在订阅过程中，如果取消订阅，则没必要再执行订阅了；DO NOT sendEvent to server
                        if (currentConnection == null || currentConnection.isShutdown()) {
                            CallbackUtils.notifyFailure(connCallback, -1, new InkeConnException("subscribe is canceled, because unsubscribe called"), null);
                        } else {
                            doSubscribe(currentConnection, channel, action, connCallback);
                        }
                    }
                }
            };
            channel.addInterceptor(taskListener);
            // Covers a login that finished between the first check and adding the listener. This
            // path removes the listener and sends the subscribe request itself.
            if (channel.isReconnecting()) {
                // If a listener callback already claimed the flag, nothing is sent here, so the
                // channel never gets two requests.
                if (callbackCalled.compareAndSet(false, true)) {
                    channel.removeInterceptor(taskListener);
                    doSubscribe(myConnection, channel, action, connCallback);
                }
            }
        }
    }

    /**
     * 发送订阅请求（可以发送第一次订阅请求，也可以发送断线重连后的订阅请求）
     */
    public final void doSubscribe(final Connection2 connection, final ConnectionChannel channel, final UInt16 action, final ConnCallback connCallback) {
        // startTime measures round-trip duration for the result event; timestampMs, the subscribe
        // timeout, is passed to sendWithTimeout and timeout events.
        final long startTime = CoreUtils.elapsedRealtime();
        final long timestampMs = AppEnv.getConfig().subscribeTimeoutMs;

        ConnPacket subscribeMessage = buildSubscribeMessage(connection, subscribeKey, action);
        Log2.warn(TAG, String.format("subscribe start: subscribeID = %s, action = %s", subscribeKey, action));
        // Four outcomes reach connCallback: a send failure with the sender's code, server success,
        // server error 3002 and timeout 1001. onSuccess only logs that the packet went out.
        channel.sendWithTimeout(subscribeMessage, timestampMs, new ResponseCallback() {
            @Override
            public void onFailure(int code, String msg) {
                CallbackUtils.notifyFailure(connCallback, code, new InkeConnException(msg), null);
            }

            @Override
            public void onSuccess() {
                Log2.debug(TAG, String.format(Locale.US, "subscribe outbound success, subscribeID = %s, action = %s", subscribeKey, action));
            }

            @Override
            public void onResponse(ConnPacket rspMsg) {
                // Responses with any other cmd are ignored and do not touch connCallback.
                if (CommandIds.cmdCommonHeader.equals(rspMsg.cmd)) {
                    boolean success = CoreUtils.hasDefaultType(rspMsg);
                    if (success) {
                        CallbackUtils.notifySuccess(connCallback, null);
                        Log2.warn(TAG, String.format("subscribe success (action = %s), prepared for business. Oh Ye!, subscribeID = %s", action, subscribeKey));
                    } else {
                        CallbackUtils.notifyFailure(connCallback, 3002, new InkeConnException("服务端错误:" + rspMsg.resCode), null);
                        Log2.info(TAG, String.format(Locale.US, "subscribe fail, back msg = %s", rspMsg));
                    }

                    // The result event is dispatched for success and error alike. Its duration is
                    // now minus startTime: sent at 1000 ms and answered at 1250 ms gives 250.
                    HostAddress addr = channel.getAddress();
                    connection.dispatch(new SubscribeResultEvent(action, success, rspMsg.resCode, CoreUtils.elapsedRealtime() - startTime, subscribeKey, channel.getType(), addr.ip, String.valueOf(addr.port)));
                }
            }

            @Override
            public void onComplete() {
                // Treated as the timeout path: the callback gets 1001 with an empty JSON object,
                // and a timeout event carrying the configured timeout is dispatched.
                Log2.verbose(TAG, String.format(Locale.US, "subscribe timeout, subscribeID = %s, action = %s", subscribeKey, action));
                CallbackUtils.notifyFailure(connCallback, 1001, new InkeConnException("订阅消息发送超时"), new JSONObject());
                connection.dispatch(new SubscribeTimeoutEvent(timestampMs, channel.getType(), channel.getAddress()));
            }
        });
        // Dispatched right after the send call, whatever its later outcome.
        connection.dispatch(new StartSubscribeEvent(subscribeKey, channel.getType()));
    }

    /**
     * @param connCallback 执行取消订阅时的回调
     */
    public synchronized void unsubscribe(final ConnCallback connCallback) {
        Connection2 myConnection = this.connection;
        if (myConnection == null) {
            CallbackUtils.notifyFailure(connCallback, -1, new InkeConnException("no subscribe"), null);
            return;
        }
        if (myConnection.isShutdown()) {
            CallbackUtils.notifyFailure(connCallback, -1, new InkeConnException("connection is shutdown"), null);
            return;
        }

        // Cleared before anything else, so subscribeChannel waits that finish later see null and
        // fail instead of sending.
        this.connection = null;
        TaskRegistry registry = myConnection.getChannelManager();
        // Removing the listener stops channels added from now on from being subscribed.
        registry.removeListener(channelListener);

        // All tasks are used, not just active ones; any channel whose isReconnecting() is false
        // fails with 2004 in unsubscribeChannel, which makes the whole call fail.
        Collection<ConnectionChannel> channels = registry.getAllTasks().values();
        final int channelSize = channels.size();
        if (channelSize == 0) {
            CallbackUtils.notifySuccess(connCallback, null);
            return;
        }

        // successCount counts every callback, and success is reported only when all have arrived
        // and none failed. With two channels, success then failure reports failure on the second
        // callback. With failure then success, failure is reported first and the later success
        // sees failCalled set.
        final AtomicInteger successCount = new AtomicInteger(0);
        AtomicBoolean failCalled = new AtomicBoolean(false);

        for (ConnectionChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            unsubscribeChannel(myConnection, channel, new ConnCallback() {
                @Override
                public void onFailure(int code, Throwable cause, JSONObject rsp) {
                    successCount.incrementAndGet();
                    if (failCalled.compareAndSet(false, true)) {
                        CallbackUtils.notifyFailure(connCallback, -1, new InkeConnException("has channel unsubscribe failed, retry later..."), null);
                    }
                }

                @Override
                public void onSuccess(JSONObject result) {
                    boolean isAllSuccess = successCount.incrementAndGet() == channelSize;
                    if (isAllSuccess && !failCalled.get()) {
                        CallbackUtils.notifySuccess(connCallback, null);
                    }
                }
            });
        }
    }

    /**
     * A channel whose isReconnecting() is false fails at once with 2004, and nothing is sent.
     */
    public final void unsubscribeChannel(final Connection2 connection, final ConnectionChannel channel, final ConnCallback connCallback) {
        if (!channel.isReconnecting()) {
            CallbackUtils.notifyFailure(connCallback, 2004, new InkeConnException("this channel has not logged in"), null);
            return;
        }
        final long startTime = CoreUtils.elapsedRealtime();
        final long timestampMs = AppEnv.getConfig().subscribeTimeoutMs;
        // Uses the same request builder as subscribing, with replyTypeSecond.
        ConnPacket message = buildSubscribeMessage(connection, subscribeKey, SubscribeParams.replyTypeSecond);
        Log2.debug(TAG, String.format(Locale.US, "unSubscribe outbound send, subscribeID = %s", subscribeKey));
        channel.sendWithTimeout(message, timestampMs, new ResponseCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log2.info(TAG, String.format(Locale.US, "unSubscribe send fail, subscribeID = %s, msg = %s", subscribeKey, msg));
                CallbackUtils.notifyFailure(connCallback, code, new InkeConnException(msg), null);
            }

            @Override
            public void onSuccess() {
                Log2.debug(TAG, String.format(Locale.US, "unSubscribe outbound success, subscribeID = %s", subscribeKey));
            }

            @Override
            public void onResponse(ConnPacket rspMsg) {
                if (CommandIds.cmdCommonHeader.equals(rspMsg.cmd)) {
                    boolean success = CoreUtils.hasDefaultType(rspMsg);

                    HostAddress addr = channel.getAddress();
                    // Here the result event goes out before the callback, for success and error
                    // alike.
                    connection.dispatch(new SubscribeResultEvent(SubscribeParams.replyTypeSecond, success, rspMsg.resCode, CoreUtils.elapsedRealtime() - startTime, subscribeKey, channel.getType(), addr.ip, String.valueOf(addr.port)));
                    if (success) {
                        // connCallback is called directly, not through CallbackUtils, so it must
                        // not be null; unsubscribe always passes one.
                        connCallback.onSuccess(null);
                    } else {
                        connCallback.onFailure(3004, new InkeConnException("服务端错误:" + rspMsg.resCode), null);
                    }
                }
            }

            @Override
            public void onComplete() {
                // Timeout dispatches an event and fails connCallback with 1001.
                Log2.verbose(TAG, String.format(Locale.US, "unSubscribe timeout, subscribeID = %s", subscribeKey));
                CallbackUtils.notifyFailure(connCallback, 1001, new InkeConnException("取消订阅消息发送超时"), new JSONObject());
                connection.dispatch(new UnsubscribeTimeoutEvent(timestampMs, channel.getType(), channel.getAddress()));
            }
        });
        // Dispatched right after sendWithTimeout returns, whatever the outcome.
        connection.dispatch(new StartUnSubscribeEvent(subscribeKey, channel.getType()));
    }
}
