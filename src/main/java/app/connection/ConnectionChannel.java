/*
 * Wraps a lower-level packet transport: outgoing packets are forwarded to it, and its incoming
 * packets and lifecycle events are relayed to this channel's own message listeners and event
 * dispatcher. The constructor registers ChannelLifecycleListener and handlePacket on the
 * transport, so every received packet passes the handshake and login managers before reaching
 * listeners. Bring-up is a chain: the transport's open event calls onOpened, which starts the
 * handshake; onHandshakeResult starts login; onLoginResult starts the heartbeat. Outgoing packets
 * come from a CallbackHolder that reads the gid, clock, stats and channel id through method
 * references. Both close paths reset the three helpers and clear both listener sets.
 */
package app.connection;

import android.text.TextUtils;

import app.net.address.HostAddress;
import app.callback2.AckCallback;
import app.callback2.ResponseCallback;
import app.callback2.ResponseCallbacks;
import app.channel2.BaseChannel;
import app.channel2.CallbackNotifier;
import app.channel2.Channel2;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;
import app.crypto2.Rc4Codec;
import app.config.AppEnv;
import app.net.event.ConnectEventListener;
import app.net.event.EventDispatcher;
import app.message.CallbackHolder;
import app.filter2.FilterChain;
import app.net.connection.ConnectionGid;
import app.conn.handshake.HandshakeManager;
import app.conn.handshake2.HandshakeResultEvent;
import app.heartbeat.HeartbeatManager;
import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;
import listeners.ListenerSet;
import app.util.Log2;
import app.login.LoginManager;
import app.events.LoginResultEvent;
import channel.ChannelMessageListener;
import app.events2.EventListener2;
import org.json.JSONArray;
import org.json.JSONObject;
import conn.codec.ConnPacket;
import app.pipeline.ChannelPipeline2;
import scheduling.DelayedTask;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt32;
import unsigned.UInt64;
import unsigned.UInt8;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络连接通道，包装底层通道并转发其消息和生命周期事件
 */
public class ConnectionChannel extends BaseChannel<ConnPacket> {
    /**
     * Handshake manager bound to this channel; handlePacket passes it every incoming packet first,
     * and isKeepAlive reports whether its handshake is done.
     */
    public final HandshakeManager keepAlive;
    /**
     * Login manager; started from onHandshakeResult, sees every incoming packet after the
     * handshake manager, and is reset on close.
     */
    public final LoginManager reconnect;
    /**
     * Heartbeat manager, started only from onLoginResult and released in closeHelpers.
     */
    public final HeartbeatManager timeout;

    /**
     * Gid store chosen by the transport type; it also serves as the lock object in loadChannelId.
     */
    public final ConnectionGid store;

    /**
     * Packet builder used by the build* methods; it pulls the gid, clock, stats and channel id
     * from this channel whenever it needs them.
     */
    public final CallbackHolder factory;
    public final UInt16 channelId;
    /**
     * getClock returns its raw value, which keys gid reads and writes in the store and is passed
     * as the idle value of the release event in close.
     */
    public final UInt64 clock;
    public final UInt32 stats;

    public final Channel2<ConnPacket> transport;
    // 缓存通道标识
    public volatile String cachedChannelId;
    /**
     * Volatile so a codec set on one thread is seen by readers on others; this class only stores
     * and returns it.
     */
    public volatile Rc4Codec sessionHandler;

    /**
     * The factory receives method references rather than values, so a gid cached later by
     * saveChannelId or loadChannelId is seen by packets built afterwards.
     */
    public ConnectionChannel(
            Channel2<ConnPacket> transport,
            UInt16 channelId, UInt64 clock, UInt32 stats,
            CallbackHolder.FactoryCallbacks callbacker) {
        String type = transport.getType();
        this.channelId = channelId;
        this.transport = transport;
        this.clock = clock;
        this.stats = stats;
        transport.addObserver(new ChannelLifecycleListener());
        transport.addListener2(this::handlePacket);
        this.keepAlive = HandshakeManager.create(this);
        this.reconnect = LoginManager.create(this);
        this.timeout = HeartbeatManager.create(this);
        this.factory = new CallbackHolder(callbacker,
                this::loadChannelId,
                this::getClockSource, this::getStats, this::getChannelIdUInt);
        this.store = ConnectionGid.of(type);
    }

    /**
     * 设置上消息处理
     *
     * @param decoder 消息过滤器
     */
    @Override
    public void setDecoder(ChannelPipeline2<byte[], ConnPacket> decoder) {
        transport.setDecoder(decoder);
    }

    /**
     * 追加一个消息处理器
     *
     * @param messageListener 消息处理器
     */
    @Override
    public void addListener2(ChannelMessageListener<ConnPacket> messageListener) {
        // Listeners go into this channel's own set, not the transport's; incoming packets reach
        // them via handlePacket and superMessage.
        buffer.addListener(messageListener);
    }

    /**
     * 追加一个事件监听器
     *
     * @param messageListener 事件监听器
     */
    @Override
    public void addObserver(EventListener2 messageListener) {
        // Observers share the dispatcher with interceptors, so start() drops both kinds together.
        dispatcher.addListener(messageListener);
    }

    /**
     * 设置上消息过滤器
     *
     * @param codec 消息过滤器
     */
    @Override
    public void setCodec(FilterChain<ConnPacket> codec) {
        super.setCodec(codec);
    }

    /**
     * 获取通道地址
     *
     * @return 网络地址
     */
    @Override
    public HostAddress getAddress() {
        return transport.getAddress();
    }

    /**
     * 获取通道ID
     *
     * @return 通道标识码
     */
    @Override
    public String getId() {
        return transport.getId();
    }

    /**
     * 获取通道类型
     *
     * @return 类型
     */
    @Override
    public String getType() {
        return transport.getType();
    }

    /**
     * 是否有效
     *
     * @return true-有效 false-无效
     */
    @Override
    public boolean isActive() {
        return transport.isActive();
    }

    /**
     * 触发事件通知
     *
     * @param event 事件
     */
    @Override
    public void notifyEvent(Object event) {
        dispatcher.notifyEvent(event);
    }

    /**
     * 发送一个消息
     *
     * @param outMessage 待发送的联网消息
     * @param callback   消息回调
     */
    @Override
    public void deliver(ConnPacket outMessage, AckCallback callback) {
        // Hands the packet straight to the transport's onMessage, unlike the build* methods, which
        // go through this class's onMessage.
        transport.onMessage(outMessage, callback);
    }

    @Override
    public void onMessage(ConnPacket packet, AckCallback callback) {
        super.onMessage(packet, callback);
    }

    /**
     * 打开通道
     *
     * @param callback 打开回调
     * @return 会话
     */
    @Override
    public Session open(Listener2 callback) {
        // Connect-start is dispatched with the current address before the transport opens; the
        // wrapper forwards every callback and additionally reports text and failure to the
        // dispatcher, while success is reported from the lifecycle listener.
        dispatchAddress(getAddress());
        return transport.open(new Listener2() {
            @Override
            public void onOpen(long id) {
                CallbackNotifier.notifyOpen(callback, id);
            }

            @Override
            public void onText(long id, String message) {
                CallbackNotifier.notifyText(callback, id, message);
                // A text message during open is reported as a ConnectCancel event carrying that
                // text and the session id.
                dispatchData(new ConnectCancel(getType(),
                        getAddress(), message, id));
            }

            @Override
            public void onFailure(long id, Exception error) {
                CallbackNotifier.notifyFailure(callback, id, error);
                dispatchFailure(new ConnectFail(getType(),
                        getAddress(), error, id));

            }
        });
    }

    /**
     * 清除事件监听器，并交由底层通道处理
     */
    @Override
    public void start() {
        // Clearing here removes every observer and interceptor added earlier, so they must be
        // added again after a start.
        dispatcher.clearListeners();
        transport.start();
    }

    /**
     * 清除消息监听器，并交由底层通道处理
     */
    @Override
    public void flush() {
        buffer.clearListeners();
        transport.flush();
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Helpers are reset before the transport is closed; flush then drops every message
        // listener, including those still waiting inside sendWithTimeout.
        closeHelpers();
        transport.close();
        flush();
        dispatchSent(getClock(), getAddress());
        logClose("close channel");
    }

    /**
     * The returned ConnPacket is built from the packet before onMessage runs, so the caller
     * receives a different object from the one handed on for sending.
     */
    public ConnPacket buildBinaryMessage(UInt16 commandId, byte[] cipherBytes, JSONObject extraContents, AckCallback callback) {
        ConnPacket outgoingMessage = factory.createBinaryMessage(commandId, cipherBytes, extraContents);
        ConnPacket toReturn = new ConnPacket(outgoingMessage);
        this.onMessage(outgoingMessage, callback);
        return toReturn;
    }

    public ConnPacket buildArrayMessage(UInt16 commandId, UInt8 isReply, JSONArray extraContents, String text, AckCallback callback) {
        ConnPacket outgoingMessage = factory.createGidMessage(commandId, extraContents, text);
        // basic is set before the returned packet is built, so the packet that is sent and the one
        // returned both carry the reply flag.
        outgoingMessage.basic = isReply;
        ConnPacket toReturn = new ConnPacket(outgoingMessage);
        this.onMessage(outgoingMessage, callback);
        return toReturn;
    }

    public ConnPacket buildObjectMessage(UInt16 commandId, JSONObject extraContents, JSONObject payload, AckCallback callback) {
        ConnPacket outgoingMessage = factory.createBusMessageWithExtra(commandId, extraContents, payload);
        ConnPacket toReturn = new ConnPacket(outgoingMessage);
        this.onMessage(outgoingMessage, callback);
        return toReturn;
    }

    public ConnPacket buildJsonMessage(UInt16 commandId, JSONObject payload, AckCallback callback) {
        ConnPacket outgoingMessage = factory.createBusMessage(commandId, payload);
        ConnPacket toReturn = new ConnPacket(outgoingMessage);
        this.onMessage(outgoingMessage, callback);
        return toReturn;
    }

    /**
     * 发送请求，并在超时时间内等待同序号的回包
     */
    public ConnPacket buildRequest(UInt16 commandId, JSONObject payload, long timeoutMs, ResponseCallback callback) {
        // A null payload yields a command-only packet from createMessage; otherwise the payload is
        // wrapped by createBusMessage.
        ConnPacket outgoingMessage;
        if (payload == null) {
            outgoingMessage = factory.createMessage(commandId);
        }
        else {
            outgoingMessage = factory.createBusMessage(commandId, payload);
        }
        ConnPacket toReturn = new ConnPacket(outgoingMessage);
        this.sendWithTimeout(outgoingMessage, timeoutMs, callback);
        return toReturn;
    }

    /**
     * Matches a response by sequence number within a timeout that starts once the send is
     * acknowledged. With timeoutMs 5000 and request seq 7, a packet with seq 7 arriving within 5 s
     * cancels the timer and triggers notifyResponse. If none arrives, the timer removes the
     * listener and calls notifyComplete. If the send itself fails, only notifyFailure is called
     * and no timer is scheduled.
     */
    public void sendWithTimeout(ConnPacket request, long timeoutMs, ResponseCallback callback) {
        DelayedTask task = new DelayedTask(AppEnv.getConfig().getExecutor(), timeoutMs, TimeUnit.MILLISECONDS);
        ChannelMessageListener<ConnPacket> messageListener;
        AtomicBoolean completed = new AtomicBoolean(false);
        messageListener = new ChannelMessageListener<ConnPacket>() {
            @Override
            public void onMessage(ConnPacket response) {
                // A request without seq never matches, so it can only end through the timeout
                // path.
                if (request.seq == null || !request.seq.equals(response.seq)) {
                    return;
                }
                // 标记处理接收到消息
                completed.compareAndSet(false, true);
                // 取消定时器
                task.cancel();
                // 移除监听
                removeListener(this);
                // 通知
                ResponseCallbacks.notifyResponse(callback, response);
            }
        };
        // The listener is registered before sending, so a response that arrives before the send
        // acknowledgement is still caught.
        this.addListener2(messageListener);
        super.onMessage(request, new AckCallback() {
            @Override
            public void onFailure(int code, String reason) {
                ResponseCallbacks.notifyFailure(callback, code, reason);
            }

            @Override
            public void onSuccess() {
                // The timer is scheduled only after a successful send, so the timeout counts from
                // the acknowledgement rather than from the call.
                task.schedule(() -> this.finish(completed, messageListener, callback));
                ResponseCallbacks.notifySuccess(callback);
            }

            private void finish(AtomicBoolean completed, ChannelMessageListener<ConnPacket> listener, ResponseCallback callback) {
                // 已经处理过回报
                if (completed.get()) {
                    return;
                }
                // 未处理回报，只是发送成功
                // 移除监听
                removeListener(listener);
                // 通知
                ResponseCallbacks.notifyComplete(callback);
            }
        });
    }

    /**
     * First link of the bring-up chain, called from the lifecycle listener's onState.
     */
    public final void onOpened(ConnectSuccess event) {
        dispatchOpened(event);
        keepAlive.startHandshake();
    }

    public void onHandshakeResult(HandshakeResultEvent event) {
        dispatchResponse(event);
        reconnect.login();
    }

    public void onLoginResult(LoginResultEvent event) {
        dispatchPause(event);
        timeout.startHeartbeat();
    }

    /**
     * Refreshes atom info only when logged in and no login is pending; in any other state it does
     * nothing.
     */
    public void tryReconnect() {
        if (!this.reconnect.isLoginPending() && reconnect.isLoggedIn()) {
            this.reconnect.refreshAtomInfo();
        }
    }

    @Override
    public void reportState(ResponseRecord event) {
        dispatcher.notifyState(event);
    }

    @Override
    public void reportError(FailureRecord event) {
        dispatcher.notifyReport(event);
    }

    @Override
    public void reportRequest(RequestRecord event) {
        // The RequestRecord that the lifecycle listener receives on channel close is handed to the
        // dispatcher's notifyError.
        dispatcher.notifyError(event);
    }

    /**
     * Each dispatch helper acts only when the dispatcher is the EventDispatcher built by
     * createDispatcher; with any other dispatcher the event is silently dropped.
     */
    public void dispatchResume(LoginResultEvent event) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchRequestStart(event);
        }
    }

    public void dispatchPause(LoginResultEvent event) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchRequestEnd(event);
        }
    }

    public void dispatchRequest(HandshakeResultEvent event) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchResponseStart(event);
        }
    }

    public void dispatchResponse(HandshakeResultEvent event) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchResponseEnd(event);
        }
    }


    public long getClock() {
        return this.clock.value;
    }

    public UInt64 getClockSource() {
        return this.clock;
    }

    public UInt32 getStats() {
        return this.stats;
    }

    public UInt16 getChannelIdUInt() {
        return this.channelId;
    }

    public Rc4Codec getSessionHandler() {
        return this.sessionHandler;
    }

    public void setSessionHandler(Rc4Codec sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    public boolean isKeepAlive() {
        return keepAlive.isHandshakeDone();
    }

    /**
     * Reports the login manager's logged-in state, not any reconnect attempt in progress.
     */
    public boolean isReconnecting() {
        return reconnect.isLoggedIn();
    }

    public void dispatchOpened(ConnectSuccess address) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchConnectSuccess(address);
        }
    }

    public void dispatchSent(long idle, HostAddress address) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchConnectionReleased(idle, address);
        }
    }

    public void dispatchAddress(HostAddress address) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchConnectStart(address);
        }
    }

    public void dispatchFailure(ConnectFail event) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchConnectFail(event);
        }
    }

    public void dispatchData(ConnectCancel event) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchConnectCancel(event);
        }
    }

    public void dispatchOpening(long idle, HostAddress address) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchConnectionIdle(idle, address);
        }
    }

    public void dispatchSending(long idle, HostAddress address) {
        if (dispatcher instanceof EventDispatcher) {
            ((EventDispatcher) dispatcher).dispatchConnectionAcquired(idle, address);
        }
    }

    /**
     * Interceptors share the dispatcher with observers, so start() clears them as well.
     */
    public void addInterceptor(ConnectEventListener listener) {
        dispatcher.addListener(listener);
    }

    public void removeInterceptor(ConnectEventListener listener) {
        dispatcher.removeListener(listener);
    }

    public void removeListener(ChannelMessageListener<ConnPacket> listener) {
        buffer.removeListener(listener);
    }

    @Override
    public ListenerSet<ConnPacket> getListenerSet() {
        return super.getListenerSet();
    }

    /**
     * Returns the concrete EventDispatcher type that the dispatch helpers check for with
     * instanceof.
     */
    @Override
    public app.events2.EventDispatcher createDispatcher() {
        return new EventDispatcher();
    }

    /**
     * Sends an incoming packet through the base class's send, which is how it reaches the
     * listeners in buffer.
     */
    public void superMessage(ConnPacket inMessage) {
        super.send(inMessage);
    }

    /**
     * 通道关闭后的清理
     */
    public final void releaseOnClose() {
        logClose("on channel close");
        closeHelpers();
        releaseResources();
    }

    public final void closeHelpers() {
        this.reconnect.reset();
        this.keepAlive.reset();
        this.timeout.release();
    }

    /**
     * flush clears message listeners and flushes the transport, then start clears event listeners
     * and starts the transport.
     */
    public final void releaseResources() {
        flush();
        start();
    }

    /**
     * 消息处理
     *
     * @param message 待处理的消息
     */
    public final void handlePacket(ConnPacket message) {
        keepAlive.dispatchReply(message);
        reconnect.onPacket(message);
        superMessage(message);
    }

    // 获取连接标识，先读缓存，没有再从存储中加载
    public String loadChannelId() {
        String channelId = this.cachedChannelId;
        if (TextUtils.isEmpty(channelId)) {
            long clock = getClock();
            synchronized (store) {
                channelId = this.cachedChannelId;
                if (TextUtils.isEmpty(channelId)) {
                    channelId = store.getGid(clock);
                    if (!TextUtils.isEmpty(channelId)) {
                        this.cachedChannelId = channelId;
                    }
                }
            }
        }
        return channelId;
    }

    /**
     * 保存通道标识
     *
     * @param gid 通道标识码
     */
    public void saveChannelId(String gid) {
        // The cache is updated before the store and outside the lock that loadChannelId uses.
        long clock = this.getClock();
        this.cachedChannelId = gid;
        store.setGid(clock, gid);
    }

    public final void logOpen(String text) {
        Log2.debug("InKeConnChannel", String.format("[%s] %s", transport.getId(), text));
    }

    public final void logClose(String text) {
        Log2.debug("InKeConnChannel", String.format("[%s] %s", transport.getId(), text));
    }

    /**
     * 通道生命周期事件
     */
    public final class ChannelLifecycleListener implements EventListener2 {
        @Override
        public void onState(ResponseRecord event) {
            logOpen(String.format("onChannelOpen: %s, cost: %s", event.address,
                    event.elapsed));
            reportState(event);
            // Opening starts the handshake, login and heartbeat chain through onOpened.
            onOpened(new ConnectSuccess(getType(), event.address, event.elapsed));
        }

        @Override
        public void onError(RequestRecord event) {
            logOpen(String.format("onChannelClose: %s, code: %s, msg: %s", event.address,
                    event.elapsed, event.uri));
            reportRequest(event);
            // A closed channel resets the helpers and clears both listener sets via
            // releaseOnClose.
            releaseOnClose();
        }

        @Override
        public void onReport(FailureRecord event) {
            logOpen(String.format("onChannelBroken: %s, code: %s, cause: %s", event.address,
                    event.elapsed, event.error));
            reportError(event);
        }

        @Override
        public void onEvent(Object event) {
            notifyEvent(event);
        }
    }
}
