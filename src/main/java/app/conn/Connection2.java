/*
 * Drives one logical connection through connect, handshake, login and ready stages across several
 * channels. Channel events arrive through a listener that TaskRegistry attaches to each added
 * channel. The listener checks the current stage, then queues the matching state-machine dispatch
 * on a private single-thread executor, so state listeners are notified one at a time in submission
 * order. Incoming packets are filtered for duplicates, then fanned out to message subscribers and
 * state listeners. shutdown marks state 8, stops connecting, retries and keep-alive, closes
 * channels, queues a final cleanup and then stops the executor.
 */
package app.conn;

import app.address.AddressProvider2;
import app.address.AddressProviderImpl;
import app.callback2.AckCallback;
import channel.ChannelMessageListener;
import app.conn.handshake2.HandshakeResultEvent;
import app.connection.ConnectionChannel;
import app.connstate.ConnStateListener;
import app.connstate.ConnStateManager;
import app.dispatch.Dispatcher2;
import app.dispatch.KeyedDispatcher;
import app.config.AppEnv;
import app.event.EventDispatcher;
import app.event.EventSubscriber;
import app.events.LoginResultEvent;
import app.events2.EventHelper;
import app.expiry.TimestampSource;
import app.filter.ReceivedMsgFilter;
import app.message.CallbackHolder;
import app.keepalive.KeepAliveManager;
import app.net.address.HostAddress;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.net.event.ConnectEventDefaults;
import app.net.event.ConnectEventListener;
import net.alvalix.ConnectStrategy;
import net.alvalix.ParallelConnectStrategy;
import app.protocol2.SubCommands;
import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;
import app.request.RequestBuilder;
import app.tasks.TaskRegistry;
import app.util.CoreUtils;
import app.util.Log2;
import conn.codec.ConnPacket;
import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt64;
import unsigned.UInt8;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class Connection2 {

    /**
     * Fixed to SubCommands.subSyncAlias2 and exposed through getPingCmd.
     */
    public final UInt16 pingCmd;
    /**
     * Its next() supplies the value returned by each getCmd call.
     */
    public final CallbackHolder.DefaultCallback config;
    /**
     * Holds the current stage and the ConnStateListener set; every dispatch call from the handlers
     * below runs on the executor thread.
     */
    public final ConnStateManager stateMachine;
    /**
     * 消息分发
     */
    public final EventDispatcher messages;
    /**
     * 连接器
     */
    public volatile ConnectStrategy connector;
    /**
     * 连接用到的参数
     */
    public UInt64 connParam;
    /**
     * Shared with the RequestBuilder and ReceivedMsgFilter built in the constructor, and returned
     * by getListener.
     */
    public final TimestampSource sender;
    /**
     * Attached to this connection on connect success and released on shutdown.
     */
    public final KeepAliveManager scheduler;
    /**
     * 重连调度器
     */
    public volatile Dispatcher2 retryer;
    /**
     * 连接通道
     */
    public final TaskRegistry channels;
    /**
     * Wrapped in an AddressProviderImpl for the parallel connect strategy and returned unchanged
     * by getOptions.
     */
    public final AddressProvider2 options;
    /**
     * 构造请求
     */
    public final RequestBuilder requester;
    /**
     * 过滤收到的消息
     */
    public final ReceivedMsgFilter responseMatcher;
    /**
     * 操作队列
     */
    public final ExecutorService executor;

    /**
     * All fields are assigned before init(), because the registry listener installed there refers
     * to the executor, the state machine and the response filter.
     */
    public Connection2(TimestampSource sender, CallbackHolder.DefaultCallback cb, AddressProvider2 options) {
        this.sender = sender;
        this.config = cb;
        this.pingCmd = SubCommands.subSyncAlias2;
        this.channels = new TaskRegistry();
        this.stateMachine = new ConnStateManager();
        this.messages = new EventDispatcher();
        this.options = options;
        this.connector = new ParallelConnectStrategy(new AddressProviderImpl(options));
        this.requester = new RequestBuilder(this.sender);
        this.responseMatcher = new ReceivedMsgFilter(this.sender);
        // The shared scheduled executor from AppEnv drives keep-alive and retry timing. State
        // dispatch instead uses the private single-thread executor created next.
        final ScheduledExecutorService scheduler = AppEnv.getConfig().getExecutor();
        this.executor = Executors.newSingleThreadExecutor();
        this.scheduler = new KeepAliveManager(scheduler);
        this.retryer = new KeyedDispatcher(scheduler, 400, 1.5f, 2000);
        init();
    }

    /**
     * 初始化
     */
    public final void init() {
        /*
         * 连接器回调连接事件, 如连接异常, 连接成功等事件.
         * 此处用于设置连接状态, 及触发相关事件回调
         */
        channels.addListener(new TaskRegistry.Listener() {
            /** 消息处理 */
            public final ChannelMessageListener<ConnPacket> messageHandler = Connection2.this::onResponse;
            /** 连接事件处理 */
            public final ConnectEventListener connectListener = new ConnectEventListener() {
                // Raw channel events go through dispatch, which queues handleRaw on the executor.
                @Override
                public void onEvent(Object e) {
                    Connection2.this.dispatch(e);
                }

                @Override
                public void onState(ResponseRecord response) {
                    EventHelper.sendState(this, response);
                }

                @Override
                public void onReport(FailureRecord failure) {
                    EventHelper.sendReport(this, failure);
                }

                @Override
                public void onConnectCancel(ConnectCancel event) {
                    // 取消建立连接事件
                    ConnectEventDefaults.onConnectCancel(this, event);
                }

                @Override
                public void onConnectFail(ConnectFail event) {
                    // 建立连接失败事件
                    ConnectEventDefaults.onConnectFail(this, event);
                }

                @Override
                public void onConnectSuccess(ConnectSuccess event) {
                    // 连接成功事件
                    ConnectEventDefaults.onConnectSuccess(this, event);
                }

                @Override
                public void onConnectStart(HostAddress address) {
                    // 开始建立连接事件
                    ConnectEventDefaults.onConnectStart(this, address);
                }

                // Starts login only when isLoginStarted is true and login is not already running.
                // With several channels, only the first acquired one triggers onLoginStart.
                @Override
                public synchronized void onConnectionAcquired(long seq, HostAddress info) {
                    // 开始登录
                    if (Connection2.this.isLoginStarted() && !Connection2.callIsLoggingIn(Connection2.this)) {
                        Connection2.callLoginStart(Connection2.this, seq);
                    }
                }

                // Reports login success only if login is under way and the connection is not yet
                // ready, so a repeat result after ready is dropped.
                @Override
                public synchronized void onRequestEnd(LoginResultEvent e) {
                    // 登录成功
                    if (Connection2.this.isLoginStarted() && !Connection2.this.isReady()) {
                        Connection2.callLoginSuccess(Connection2.this, e);
                    }
                }

                // Handshake results count only while a connection is pending and login has not
                // begun; late results after login starts are ignored.
                @Override
                public synchronized void onResponseEnd(HandshakeResultEvent e) {
                    // 当前是否为连接激活或后续状态, 且处于握手过程中
                    if (Connection2.this.hasPendingConn() && !Connection2.this.isLoginStarted()) {
                        Connection2.callHandshakeSuccess(Connection2.this, e);
                    }
                }

                // This callback reports a login failure, with the same gate as login success.
                @Override
                public synchronized void onRequestStart(LoginResultEvent e) {
                    // 登录失败
                    if (Connection2.this.isLoginStarted() && !Connection2.this.isReady()) {
                        Connection2.callLoginFailed(Connection2.this, e);
                    }
                }

                // This callback reports a handshake failure, with the same gate as handshake
                // success.
                @Override
                public synchronized void onResponseStart(HandshakeResultEvent e) {
                    // 当前是否为连接激活或后续状态, 且处于握手过程中
                    if (Connection2.this.hasPendingConn() && !Connection2.this.isLoginStarted()) {
                        Connection2.callHandshakeFailed(Connection2.this, e);
                    }
                }

                /**
                 * 开始握手
                 */
                @Override
                public synchronized void onConnectionIdle(long seq, HostAddress address) {
                    // Locking the Connection2 monitor as well as this listener's makes the
                    // handshaking check and the queued start atomic with the connection's other
                    // synchronized methods. That way two idle channels cannot both start a
                    // handshake.
                    synchronized (Connection2.this) {
                        if (Connection2.this.hasPendingConn() && !Connection2.checkHandshaking(Connection2.this)) {
                            Connection2.callHandshakeStart(Connection2.this, seq);
                        }
                    }
                }

                @Override
                public void onConnectionReleased(long seq, HostAddress info) {
                    ConnectEventDefaults.onConnectionReleased(this, seq, info);
                }

                @Override
                public synchronized void onError(RequestRecord channel) {
                    // When no active channel remains while a connection is pending, callReady
                    // queues dispatchReady.
                    if (!Connection2.this.hasChannels() && Connection2.this.hasPendingConn()) {
                        Connection2.callReady(Connection2.this);
                    }
                }
            };

            @Override
            public void onRemoved(ConnectionChannel channel) {
                // 移除通道的监听
                channel.removeInterceptor(connectListener);
                // Detaching both hooks keeps a removed channel from feeding events or packets into
                // this connection.
                channel.removeListener(messageHandler);
            }

            @Override
            public void onAdded(ConnectionChannel channel) {
                // Each added channel gets the same shared listener instances, so onRemoved can
                // detach exactly those objects.
                channel.addInterceptor(connectListener);
                channel.addListener2(messageHandler);
            }
        });
    }

    /**
     * Used by ConnManager.stop; it only queues a disconnected notification and closes nothing.
     */
    public synchronized void onLoginBegin() {
        submitTask(stateMachine::dispatchDisconnected);
    }

    /**
     * Like the other on* wrappers, this only queues the handler, so the state change happens later
     * on the executor thread in submission order.
     */
    public final synchronized void onLoginStart(long seq) {
        submitTask(() -> handleLoginStart(seq));
    }

    public final synchronized void onLoginSuccess(LoginResultEvent event) {
        submitTask(() -> handleLoginSuccess(event));
    }

    public final synchronized void onLoginFailed(LoginResultEvent event) {
        submitTask(() -> handleLoginFailed(event));
    }

    public final synchronized void onHandshakeStart(long seq) {
        submitTask(() -> handleHandshakeStart(seq));
    }

    public final synchronized void onHandshakeSuccess(HandshakeResultEvent event) {
        submitTask(() -> handleHandshakeSuccess(event));
    }

    public final synchronized void onHandshakeFailed(HandshakeResultEvent event) {
        submitTask(() -> handleHandshakeFailed(event));
    }

    /**
     * These static helpers let the channel listener reach the instance methods; each forwards its
     * arguments unchanged.
     */
    public static boolean checkHandshaking(Connection2 connection) {
        return connection.isHandshaking();
    }

    public static void callHandshakeStart(Connection2 connection, long seq) {
        connection.onHandshakeStart(seq);
    }

    public static void callHandshakeSuccess(Connection2 connection, HandshakeResultEvent event) {
        connection.onHandshakeSuccess(event);
    }

    public static void callHandshakeFailed(Connection2 connection, HandshakeResultEvent event) {
        connection.onHandshakeFailed(event);
    }

    public static boolean callIsLoggingIn(Connection2 connection) {
        return connection.isLoggingIn();
    }

    public static void callLoginStart(Connection2 connection, long seq) {
        connection.onLoginStart(seq);
    }

    public static void callLoginSuccess(Connection2 connection, LoginResultEvent event) {
        connection.onLoginSuccess(event);
    }

    public static void callLoginFailed(Connection2 connection, LoginResultEvent event) {
        connection.onLoginFailed(event);
    }

    public static void callReady(Connection2 connection) {
        connection.onReady();
    }

    public final synchronized void onReady() {
        submitTask(stateMachine::dispatchReady);
    }

    /**
     * Runs through the executor like the other handlers, so cleanup happens after every task
     * queued before it.
     */
    public synchronized void onCleanup() {
        submitTask(this::cleanup);
    }

    public void onFailureBatch(ConnectFailureBatch events) {
        submitTask(() -> handleEventA(events));
    }

    public synchronized void dispatch(Object e) {
        submitTask(() -> handleRaw(e));
    }

    public void onAddressBatch(AddressBatch events) {
        submitTask(() -> handleEventB(events));
    }

    public void onConnectReport(ConnectReport info) {
        submitTask(() -> handleEventC(info));
    }

    public synchronized void onConnectCancel(List<ConnectCancel> events) {
        submitTask(() -> handleConnectCancel(events));
    }

    public synchronized void onConnectFailed(List<ConnectFail> events) {
        submitTask(() -> handleConnectFailed(events));
    }

    /**
     * dispatchConnected is queued, but connectAll runs immediately on the caller's thread, so
     * connecting can begin before listeners see the connected notification.
     */
    public synchronized void startConnect(UInt64 param) {
        final String msg = "\u27a1\ufe0f 0. start to connect";
        Log2.warn("Connection", msg);
        submitTask(stateMachine::dispatchConnected);
        connector.connectAll(this, param);
    }

    /**
     * Keep-alive is attached right away on the calling thread, while the state notification is
     * queued.
     */
    public synchronized void onConnectSuccess(ConnectSuccess success, List<ConnectFail> failures) {
        scheduler.attachConnection(this);
        submitTask(() -> handleConnectSuccess(success, failures));
    }

    /**
     * Tasks submitted after shutdown() are dropped, since the executor is shut down there once
     * cleanup has been queued.
     */
    public final void submitTask(Runnable r) {
        // The executor has one thread, so queued tasks never overlap; once shutdown has stopped
        // it, a submission is rejected and silently dropped.
        try {
            executor.submit(r);
        } catch (RejectedExecutionException ignored) {
            // executor already shut down
        }
    }

    /**
     * Adapts the ack result to ConnCallback: failures wrap errmsg in an InkeConnException with
     * null data, and success passes null data. The callback is used without a null check.
     */
    public ConnPacket requestWithArray(UInt16 cmd, final UInt8 seq, JSONArray data, String text, final ConnCallback callback) {
        return requester.buildArrayRequest(this, cmd, seq, data, text, new AckCallback() {
            @Override
            public void onFailure(int errcode, String errmsg) {
                callback.onFailure(errcode, new InkeConnException(errmsg), null);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }
        });
    }

    public void removeMessage(EventSubscriber listener) {
        messages.unsubscribe(listener);
    }

    public void addMessage(EventSubscriber listener) {
        messages.subscribe(listener);
    }

    public void addListener(ConnStateListener listener) {
        stateMachine.addListener(listener);
    }

    public void removeListener(ConnStateListener listener) {
        stateMachine.removeListener(listener);
    }

    public Map<String, ConnectionChannel> getChannels() {
        return channels.getActiveTasks();
    }

    public TaskRegistry getChannelManager() {
        return channels;
    }

    public AddressProvider2 getOptions() {
        return options;
    }

    public UInt16 getPingCmd() {
        return pingCmd;
    }

    /**
     * Asks config.next() on every call, so successive calls can return different commands.
     */
    public UInt16 getCmd() {
        return config.next();
    }

    public UInt64 getParam() {
        return connParam;
    }

    public TimestampSource getListener() {
        return sender;
    }

    /**
     * Three guards run in order: shutdown, any active channel, then a connect already in progress.
     * connParam is stored and connecting starts only when all three pass. For example, with one
     * channel active, the call returns and the old connParam is kept.
     */
    public synchronized void connect(UInt64 param) {
        if (isShutdown()) {
            Log2.verbose("Connection", "has shutdown, should not connect");
            return;
        }
        if (hasChannels()) {
            Log2.verbose("Connection", getClass().getSimpleName() + " channel is active, no need to reconnect");
            return;
        }
        if (!isConnecting()) {
            this.connParam = param;
            startConnect(param);
        } else {
            Log2.warn("Connection", "is connecting, no need to reconnect ");
        }
    }

    public boolean hasChannels() {
        return !channels.getActiveTasks().isEmpty();
    }

    /**
     * These queries map onto differently named state-machine checks: isLoginStarted to isPaused,
     * isReady to isStopped, isLoggingIn to isBusy, isShutdown to isClosed and isHandshaking to
     * isReady.
     */
    public boolean hasPendingConn() {
        return stateMachine.isConnecting();
    }

    /**
     * Asks the connector rather than the state machine, so this reflects live connect attempts
     * only.
     */
    public boolean isConnecting() {
        return connector.isConnecting();
    }

    public boolean isLoginStarted() {
        return stateMachine.isPaused();
    }

    public boolean isReady() {
        return stateMachine.isStopped();
    }

    public final boolean isLoggingIn() {
        return stateMachine.isBusy();
    }

    public boolean isShutdown() {
        return stateMachine.isClosed();
    }

    public final boolean isHandshaking() {
        return stateMachine.isReady();
    }

    /**
     * State 8 is set first under the lock, so connect and reconnect calls made afterwards see
     * isShutdown and return. The lock also covers cancelling the connector, retries and
     * keep-alive, and closing each channel removed from the registry. Cleanup is queued before the
     * executor is shut down, and tasks already queued still run. Anything submitted afterwards is
     * dropped.
     */
    public void shutdown() {
        synchronized (this) {
            // 8: 已关闭
            stateMachine.changeState(8);
            connector.cancel();
            retryer.cancel();
            scheduler.release();
            CoreUtils.forEachItem(
                    channels.clearTasks().values(),
                    socket -> closeChannel(socket));
        }
        onCleanup();
        executor.shutdown();
    }

    /**
     * The retryDelay string is passed to the connector as given and only appears in the log when
     * shut down.
     */
    public synchronized void reconnect(UInt64 param, String retryDelay) {
        if (isShutdown()) {
            Log2.verbose("Connection", "has shutdown, should not reconnect: " + retryDelay);
            return;
        }
        connector.connect(this, param, retryDelay);
    }

    /**
     * Uses the retry dispatcher's default scheduling; handleConnectFailed calls this after
     * notifying listeners.
     */
    public void reconnectLater() {
        if (isShutdown()) {
            Log2.verbose("Connection", "has shutdown, should not reconnect");
            return;
        }
        retryer.dispatchDefault(this);
    }

    /**
     * Like reconnectLater, but hands the reason to the retry dispatcher.
     */
    public void scheduleReconnect(String reason) {
        if (isShutdown()) {
            Log2.verbose("Connection", "has shutdown, should not reconnect");
            return;
        }
        retryer.dispatch(this, reason);
    }

    /**
     * Asks each non-null active channel to tryReconnect; inactive channels are left as they are.
     */
    public void closeActiveChannels() {
        final Collection<ConnectionChannel> tasks = channels.getActiveTasks().values();
        for (ConnectionChannel channel : tasks) {
            if (channel != null && channel.isActive()) {
                channel.tryReconnect();
            }
        }
    }

    /**
     * Null and inactive channels are skipped, so only channels actually closed are logged.
     */
    public static void closeChannel(ConnectionChannel channel) {
        if (channel != null && channel.isActive()) {
            channel.close();
            Log2.warn("Connection", String.format("[%s] close channel", channel.getId()));
        }
    }

    private void handleEventA(ConnectFailureBatch event) {
        stateMachine.dispatchPayload(event);
    }

    private void handleEventB(AddressBatch event) {
        stateMachine.dispatchStatus(event);
    }

    private void handleEventC(ConnectReport report) {
        stateMachine.dispatchError(report);
    }

    private void handleConnectCancel(List<ConnectCancel> events) {
        Log2.warn("Connection", "➖ 1. connect cancelled");
        stateMachine.dispatchDevicesFound(events);
    }

    /**
     * Runs on the executor thread: listeners see the failed batch first, then a retry is scheduled
     * unless the connection has been shut down.
     */
    private void handleConnectFailed(List<ConnectFail> events) {
        Log2.warn("Connection", "❌ 1. connect failed, try to reconnect ...");
        stateMachine.dispatchBatch(events);
        reconnectLater();
    }

    private void handleLoginSuccess(LoginResultEvent event) {
        Log2.warn("Connection", "✅ 5. login success, prepared for business msg. Oh Ye! uid = " + event.uid);
        stateMachine.dispatchRequest(event);
    }

    private void handleConnectSuccess(ConnectSuccess event, List<ConnectFail> results) {
        final String msg = "✅ 1. connect %s (%s:%s) success, start handshake";
        final String msg2 = String.format(msg, event.type, event.address.ip, event.address.port);
        Log2.warn("Connection", msg2);
        stateMachine.dispatchPacketsSent(event, results);
    }

    private void handleHandshakeStart(long seq) {
        Log2.warn("Connection", "\u27a1\ufe0f 2. handshake start ===>  uid = " + seq);
        stateMachine.dispatchDelay(seq);
    }

    private void handleLoginStart(long seq) {
        Log2.warn("Connection", "\u27a1\ufe0f 4. login start ===>  uid = " + seq);
        stateMachine.dispatchTimeout(seq);
    }

    private void handleHandshakeSuccess(HandshakeResultEvent event) {
        Log2.warn("Connection", "✅ 3. handshake success, start login uid = " + event.uid);
        stateMachine.dispatchAck(event);
    }

    private void handleLoginFailed(LoginResultEvent event) {
        Log2.warn("Connection", "❌ 5. login failed, start to retry ...");
        stateMachine.dispatchResponse(event);
    }

    private void handleHandshakeFailed(HandshakeResultEvent event) {
        Log2.warn("Connection", "❌ 3. handshake failed, uid = " + event.uid);
        stateMachine.dispatchSendResult(event);
    }

    /**
     * 分发消息事件
     */
    private void handleRaw(Object raw) {
        stateMachine.dispatchEvent(raw);
    }

    /**
     * dispatchIdle runs before the listeners are cleared so they get a last notification; message
     * subscribers are then removed as well.
     */
    private void cleanup() {
        stateMachine.dispatchIdle();
        stateMachine.clearListeners();
        messages.unsubscribeAll();
    }

    /**
     * Returns the connector's set of connection types currently being attempted.
     */
    public Set<String> getKeys() {
        return connector.getConnectingTypes();
    }

    /**
     * 收到消息时, 无论注册类型, 都会回调本接口
     *
     * @param packet 收到的消息
     */
    public void onResponse(ConnPacket packet) {
        // filterDuplicate returns null for a packet to drop. Otherwise subscribers get the
        // filtered packet, while state listeners get the original one.
        final ConnPacket filtered = responseMatcher.filterDuplicate(packet);
        if (filtered != null) {
            messages.dispatch(filtered);
            stateMachine.dispatchMessage(packet);
        }
    }

    /**
     * Carries both a raw byte body and JSON data; the callback mapping matches requestWithArray.
     */
    public ConnPacket requestWithBytes(UInt16 cmd, byte[] body, JSONObject data, final ConnCallback callback) {
        return requester.buildBinaryRequest(this, cmd, body, data, new AckCallback() {
            @Override
            public void onFailure(int errcode, String errmsg) {
                callback.onFailure(errcode, new InkeConnException(errmsg), null);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * JSON-only variant; success reaches the callback with null data, and failure reaches it with
     * the error code and message.
     */
    public ConnPacket request(UInt16 cmd, JSONObject data, final ConnCallback callback) {
        return requester.buildObjectRequest(this, cmd, data, new AckCallback() {
            @Override
            public void onFailure(int errcode, String errmsg) {
                callback.onFailure(errcode, new InkeConnException(errmsg), null);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }
        });
    }
}
