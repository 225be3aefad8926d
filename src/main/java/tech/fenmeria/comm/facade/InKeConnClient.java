/*
 * Facade over a connection manager. The constructor turns the Builder's settings into a
 * ClientConfig held by the AppEnv singleton, and a ConnManager is created from that config on
 * first use. connect either starts the manager with addresses it already knows or first fetches a
 * channel config, and updateConfig pushes the fetched addresses, session, backup URIs and timeouts
 * into shared managers. Sending, subscribing and history sync check the connection state first and
 * report failures through callbacks with numeric codes.
 */
package tech.fenmeria.comm.facade;

import app.conn.ConnCallback;
import app.conn.ConnFactory;
import app.conn.ConnManager;
import app.conn.Connection2;

import android.content.Context;
import android.text.TextUtils;

import app.conn.channel.ChannelConfig;
import config.ChannelConfigListener;
import config.ChannelConfigManager;

import app.connstate.ConnStateListener;

import app.config.AppEnv;
import app.config.ClientConfig;

import app.event.EventSubscriber;

import app.net.address.HostAddress;
import app.net.address.HostAddressV4;
import app.net.address.HostAddressV6;

import app.net.backup.HttpBackManager;

import app.net.connection.ConnConfig;
import app.net.connection.ConnectionGid;
import app.net.connection.ConnectionRequestFactory;
import app.net.connection.ConnectionSession;
import app.net.connection.ConnectionTimeouts;
import app.net.connection.IpManager;
import app.net.connection.QosTimeouts;

import app.net.event.ConnectEventListener;

import app.function.ValueSupplier;

import score.HostScoreManager;

import app.sync.SyncManager;

import app.util.Log2;
import app.util.Logger;

import dispatch.ConnMessage;
import dispatch.MessageSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import subscribe.Subscriber;

import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.rsa.InKeRsaManager;

import unsigned.UInt32;
import unsigned.UInt64;

public class InKeConnClient {
    public Context context;
    public ConnManager connection;
    /**
     * Taken from ConnectionSession at construction and replaced by updateConfig.
     */
    public UInt32 sessionConfig;
    public MessageSender sender;
    /**
     * ConcurrentHashMap keyed by subscription id; this same map is passed to ConnManager.start on
     * every start.
     */
    public final Map<String, Subscriber> subscriptions = new ConcurrentHashMap<>();

    public InKeConnClient(Builder builder) {
        this.context = Builder.getContext(builder);
        // AppEnv is a shared singleton, so building another client replaces the context and,
        // below, the config that getConnection reads.
        AppEnv.getInstance().setContext(context);

        this.sessionConfig = UInt32.fromLong(ConnectionSession.getSession());
        ClientConfig config = new ClientConfig();
        // Builder lists map by position, not by name: messageHandlers become stateListeners,
        // connectListeners become eventSubscribers and pushHandlers become connectListeners. Any
        // list that was never added to stays null here.
        config.connFactory = Builder.getParamsFactory(builder);
        config.stateListeners = Builder.getMessageHandlers(builder);
        config.eventSubscribers = Builder.getConnectListeners(builder);
        config.connectListeners = Builder.getPushHandlers(builder);
        config.encryptor = new InKeRsaManager(context);
        // The timeout values are multiplied by 1000 into the Ms fields, so 15 becomes 15000;
        // heartbeatInterval is copied without conversion.
        config.connectTimeoutMs = ConnectionTimeouts.connectTimeout.getValue() * 1000;
        config.heartbeatInterval = ConnectionTimeouts.heartbeatInterval.getValue();
        config.handshakeTimeoutMs = ConnectionTimeouts.handshakeTimeout.getValue() * 1000;
        config.loginTimeoutMs = ConnectionTimeouts.loginTimeout.getValue() * 1000;
        config.subscribeTimeoutMs = ConnectionTimeouts.subscribeTimeout.getValue() * 1000;
        config.retryCount = 120;
        config.cacheTimeout = QosTimeouts.getCacheTimeout();
        config.ackInterval = QosTimeouts.getAckInterval();
        config.paramsSupplier = Builder.getParamsSupplier(builder);
        config.logger = Builder.getLogger(builder);
        config.autoConnect = Builder.isEnabled(builder);
        config.session = sessionConfig;

        AppEnv.getInstance().setConfig(config);
    }

    /**
     * 清理共享数据
     */
    public void clearCache() {
        // Only the shared static stores are reset; the current ConnManager, sender and
        // subscriptions are left untouched.
        IpManager.clearAll(); //清除IP
        HttpBackManager.clearBackupUris(); //清除所有备用HTTP IP
        ConnectionTimeouts.clearConnectTimeout(); //清除所有连接超时时间
        ConnectionSession.clearSession(); //清除所有Session数据
        ConnectionGid.clearAll(); //清除所有Gid缓存
        SyncManager.resetStatistics(); //清除所有消息同步标记
        HostScoreManager.getInstance().clearAll(); //清除Ip的评分数据
        Log2.debug("InKeConnClient", "清理长链接缓存");
    }

    public ConnManager getConnection() {
        // Built lazily from the config AppEnv holds at the first call. After disconnect sets it to
        // null, the next call builds a fresh manager.
        if (connection == null) {
            ClientConfig config = AppEnv.getConfig();
            connection = new ConnManager(config.getConnFactory(), config.getStateListeners(), config.getEventSubscribers(), config.getConnectListeners());
        }
        return connection;
    }

    /**
     * 是否连接成功
     *
     * @return true 连接成功
     */
    public boolean isConnected() {
        // getConnState creates the manager if needed. A null state means no connection object
        // exists, which counts as not connected.
        if (getConnState() == null) {
            return false;
        }
        return getConnection().isActive();
    }

    /**
     * Synchronized on the client, so two updates run one after the other instead of interleaving.
     */
    public synchronized void updateConfig(final ConnConfig config) {
        // One timestamp is shared by every address built in this call.
        final long now = System.currentTimeMillis();
        final List<ChannelConfig> channelInfos = config.channelConfigs;
        // A null or empty channel list skips only the address step; the session, backup URIs and
        // timeouts below are still updated.
        if (channelInfos != null && !channelInfos.isEmpty()) {
            for (ChannelConfig channelInfo : channelInfos) {
                // Entries without a type have no key for IpManager, so they are skipped.
                if (channelInfo == null || TextUtils.isEmpty(channelInfo.type)) {
                    continue; //直接跳过
                }
                // IPv4 addresses come before IPv6 ones in the list passed to IpManager.
                final List<HostAddress> addresses = new ArrayList<>();
                if (channelInfo.ipv4 != null) {
                    for (ChannelConfig.ChannelAddress address : channelInfo.ipv4) {
                        // Integer.parseInt throws NumberFormatException for a null or non-numeric
                        // port. That ends the whole update: channel types handled earlier keep
                        // their new addresses, but the session and timeouts are not updated.
                        addresses.add(new HostAddressV4(address.ip, Integer.parseInt(address.port), now));
                    }
                }
                if (channelInfo.ipv6 != null) {
                    for (ChannelConfig.ChannelAddress address : channelInfo.ipv6) {
                        addresses.add(new HostAddressV6(address.ip, Integer.parseInt(address.port), now));
                    }
                }
                // Called once for each type present in the config; types that are not listed are
                // never passed here.
                IpManager.updateAddresses(channelInfo.type, addresses);
                HostScoreManager.getInstance().updateScore(channelInfo.type, channelInfo.score); //Ip评分更新
            }
        }

        // Set on this client and on the shared AppEnv config here, then persisted last through
        // ConnectionSession.setSession.
        sessionConfig = UInt32.fromLong(config.linkSession);
        AppEnv.getConfig().session = sessionConfig;

        //更新备用HTTPIP
        HttpBackManager.setBackupUris(config.singleBackupUri);

        //更新所有超时时间
        ConnectionTimeouts.updateTimeouts(config.heartbeatInterval, config.connectTimeout,
                config.handshakeTimeout, config.loginTimeout, config.subscribeTimeout,
                config.backupConnectTimeout, config.backupReadTimeout);

        //更新消息超时时间
        QosTimeouts.setCacheTimeout(config.qosMsgCacheTimeout);

        //更新消息应答间隔
        QosTimeouts.setAckInterval(config.qosMsgAckInterval);

        //存储Session数据
        ConnectionSession.setSession(config.linkSession);
    }

    /**
     * 更新Atom信息
     */
    public void refreshAtomInfo() {
        // Needs a pending connection and a ready state. Otherwise it logs an error with an
        // InkeConnException and returns without closing anything.
        if (getConnState() == null || !getConnState().hasPendingConn()) {
            Log2.error("InKeConnClient", "refreshAtomInfo 连接未建立", new InkeConnException("连接未建立"));
            return;
        }
        if (!getConnState().isReady()) {
            Log2.error("InKeConnClient", "refreshAtomInfo 发送消息失败-未登录", new InkeConnException("发送消息失败-未登录"));
            return;
        }
        //关闭所有连接
        getConnection().closeChannels();
    }

    /**
     * 发送消息
     */
    public void sendMessage(final ConnMessage msg) {
        // Failures go to msg.retryPolicy instead of being thrown, checked in this order: 1004 when
        // there is no connection or it is inactive, then 1003 when the payload is null.
        if (getConnState() == null) {
            msg.retryPolicy.onResult(1004, "connect is not alive", null);
            return;
        }
        if (!getConnection().isActive()) {
            msg.retryPolicy.onResult(1004, "发送消息失败-未登录", null);
            return;
        }
        if (msg.payload == null) {
            msg.retryPolicy.onResult(1003, "发送数据为空", null);
            return;
        }
        // Created once and bound to the current manager; disconnect clears it, so a new sender
        // binds to the next manager.
        if (sender == null) {
            sender = new MessageSender(getConnection());
        }
        sender.send(msg);
    }

    public void stop() {
        getConnection().stop();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Both references are dropped, so the next getConnection call builds a new manager from
        // AppEnv's config, and sendMessage creates a new sender for it.
        sender = null;
        getConnection().close();
        connection = null;
    }

    /**
     * 建立连接
     *
     * @param callback 建立连接的回调
     */
    public void connect(final UInt64 param, final ConnCallback callback) {
        // A null callback becomes ConnCallback.EMPTY, so the code below can call it without null
        // checks.
        final ConnCallback realCb;
        if (callback == null) {
            realCb = ConnCallback.EMPTY;
        } else {
            realCb = callback;
        }
        // Fails with 2001 only when the manager is already active; on every other path, start is
        // reached below.
        if (isConnected()) {
            realCb.onFailure(2001, new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }
        // When the connection options already hold addresses, start runs at once; otherwise a
        // channel config is requested first.
        if (hasConnectAddresses()) {
            getConnection().start(param, realCb, getSubscriptions());
        } else {
            ChannelConfigManager.getInstance().requestConfig(new ChannelConfigListener() {
                @Override
                public void onError(int errorCode, String msg) {
                    // start still runs on error, using whatever addresses are already known.
                    getConnection().start(param, realCb, getSubscriptions());
                }

                @Override
                public void onConfigLoaded(ConnConfig config) {
                    // The fetched addresses are stored first, so that this start has them.
                    updateConfig(config);
                    getConnection().start(param, realCb, getSubscriptions());
                }
            });
        }
    }

    /**
     * Returns true only when a new Subscriber was created and its request started; the outcome
     * arrives through the callback. Failures are 1004 when not ready, and 3001 for an empty id or
     * an id already present in subscriptions.
     */
    public boolean subscribe(String subId, ConnCallback callback) {
        final ConnCallback realCb;
        if (callback == null) {
            realCb = ConnCallback.EMPTY;
        } else {
            realCb = callback;
        }
        if (getConnState() == null || !getConnState().isReady()) {
            realCb.onFailure(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }
        if (TextUtils.isEmpty(subId)) {
            realCb.onFailure(3001, new InkeConnException("订阅id为空"), null);
            return false;
        }
        Subscriber subscriber = subscriptions.get(subId);
        if (subscriber != null) {
            Log2.debug("InKeConnClient", "订阅ID已注册:" + subId);
            realCb.onFailure(3001, new InkeConnException("订阅ID已注册:" + subId), null);
            return false;
        }
        subscriber = new Subscriber(subId);
        subscriber.subscribe(getConnState(), realCb);
        // Stored right after the request is issued, so a repeat call with this id fails as a
        // duplicate even while that request is pending.
        subscriptions.put(subId, subscriber);
        return true;
    }

    /**
     * 同步历史消息
     */
    public void syncHistoryMessages(String liveId, final ConnCallback callback) {
        // Needs only channels, not a ready state. callback is used without a null check, so it
        // must be non-null.
        if (getConnState() == null || !getConnState().hasChannels()) {
            callback.onFailure(1004,
                    new InkeConnException("连接不可用"), null);
            return;
        }
        // The wrapper logs the outcome and passes the code, error and response through unchanged.
        getConnection().sendLiveId(liveId, new ConnCallback() {
            @Override
            public void onFailure(int resultCode, Throwable throwable, JSONObject resp) {
                Log2.error("InKeConnClient", "syncHistoryMsg send failed:" + resp, throwable);
                callback.onFailure(resultCode, throwable, resp);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log2.debug("InKeConnClient", "syncHistoryMsg send success:" + jsonObject);
                callback.onSuccess(jsonObject);
            }
        });
    }

    /**
     * @return true 反订阅发起成功, false 反订阅发起失败
     */
    public boolean unsubscribe(String subId, ConnCallback callback) {
        final ConnCallback realCb;
        if (callback == null) {
            realCb = ConnCallback.EMPTY;
        } else {
            realCb = callback;
        }
        // Failures are 1004 when not ready, 3003 for an empty id, and 3001 when the id is not in
        // subscriptions.
        if (getConnState() == null || !getConnState().isReady()) {
            realCb.onFailure(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }
        if (TextUtils.isEmpty(subId)) {
            realCb.onFailure(3003, new InkeConnException("反订阅id为空"), null);
            return false;
        }
        // Removed before unsubscribe is called, so the id can be subscribed again at once,
        // whatever the unsubscribe result.
        Subscriber subscriber = subscriptions.remove(subId);
        if (subscriber == null) {
            Log2.debug("InKeConnClient", "订阅ID还没有注册:" + subId);
            realCb.onFailure(3001, new InkeConnException("订阅ID还没有注册:" + subId), null);
            return false;
        }
        subscriber.unsubscribe(realCb);
        return true;
    }

    /**
     * Goes through getConnection, so the manager is created on first use; callers check the result
     * for null.
     */
    public Connection2 getConnState() {
        return getConnection().getConnection();
    }

    public Map<String, Subscriber> getSubscriptions() {
        return subscriptions;
    }

    /**
     * True only when a connection exists and its options list is non-empty; connect uses this to
     * skip fetching a config.
     */
    public final boolean hasConnectAddresses() {
        Connection2 connState = getConnState();
        return connState != null && !connState.getOptions().isEmpty();
    }

    /**
     * Collects settings for InKeConnClient. build fills in a no-op logger and a
     * ConnectionRequestFactory when none were given, then hands itself to the client constructor,
     * which reads the fields through the static getters below.
     */
    public static class Builder {

        public boolean enabled = false;
        public Context context;
        public ConnFactory paramsFactory;
        /**
         * These lists stay null until the first matching add call.
         */
        public List<ConnStateListener> messageHandlers = null;
        public List<EventSubscriber> connectListeners = null;
        public List<ConnectEventListener> pushHandlers = null;
        /**
         * The default throws IllegalStateException whenever get is called, so a real supplier must
         * be set through setParamsSupplier.
         */
        public ValueSupplier<JSONObject> paramsSupplier = new ValueSupplier<JSONObject>() {
            @Override
            public JSONObject get() {
                throw new IllegalStateException("配置原子参数~，需要自行实现");
            }
        };
        public Logger logger;

        public boolean autoConnect = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Leaves context null; the client passes context to AppEnv and to InKeRsaManager, whose
         * preference lookups call it.
         */
        public Builder() {}

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /**
         * 设置Json参数
         */
        public Builder setParamsSupplier(ValueSupplier<JSONObject> paramsSupplier) {
            this.paramsSupplier = paramsSupplier;
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public InKeConnClient build() {
            if (logger == null) {
                logger = new Logger.NoOpLogger();
            }
            if (paramsFactory == null) {
                paramsFactory = new ConnectionRequestFactory();
            }
            return new InKeConnClient(this);
        }

        public Builder addPushHandler(ConnectEventListener pushHandler) {
            if (pushHandlers == null) {
                // Created on first add. CopyOnWriteArrayList lets the list be iterated while other
                // threads add to it; duplicates are kept.
                pushHandlers = new CopyOnWriteArrayList<>();
            }
            pushHandlers.add(pushHandler);
            return this;
        }

        public Builder addMessageHandler(ConnStateListener messageHandler) {
            if (messageHandlers == null) {
                messageHandlers = new CopyOnWriteArrayList<>();
            }
            messageHandlers.add(messageHandler);
            return this;
        }

        public Builder addConnectListener(EventSubscriber stateListener) {
            if (connectListeners == null) {
                connectListeners = new CopyOnWriteArrayList<>();
            }
            connectListeners.add(stateListener);
            return this;
        }

        public static Context getContext(Builder builder) {
            return builder.context;
        }

        public static ConnFactory getParamsFactory(Builder builder) {
            return builder.paramsFactory;
        }

        public static List<ConnStateListener> getMessageHandlers(Builder builder) {
            return builder.messageHandlers;
        }

        public static List<EventSubscriber> getConnectListeners(Builder builder) {
            return builder.connectListeners;
        }

        public static List<ConnectEventListener> getPushHandlers(Builder builder) {
            return builder.pushHandlers;
        }

        public static ValueSupplier<JSONObject> getParamsSupplier(Builder builder) {
            return builder.paramsSupplier;
        }

        public static Logger getLogger(Builder builder) {
            return builder.logger;
        }

        /**
         * The autoConnect that setAutoConnect sets.
         */
        public static boolean isEnabled(Builder builder) {
            return builder.autoConnect;
        }
    }

    /**
     * Returns the param held by the current manager, creating the manager first if needed.
     */
    public UInt64 getEventListener() {
        return getConnection().getParam();
    }
}
