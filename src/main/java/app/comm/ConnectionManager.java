/*
 * Owns the long-connection client and adapts it to the SDK. init builds an InKeConnClient around
 * the handlers made in the constructor plus a reporter and a push listener made there, then gives
 * the built client back to the push sender. Each other method reads the client through getClient
 * and falls back when it is null: it returns false or null, logs, or answers the callback with an
 * error code (2002 for login, 1004 for topic calls, 1005 for send). Asynchronous calls wrap
 * ResultCallback in a ConnCallback that maps success to code 0 and failure to the client's code
 * and the throwable's message.
 */
package app.comm;

import android.app.Application;

import org.json.JSONObject;

import app.atom.AtomManager;
import app.conn.Connection2;
import app.conn.ConnCallback;
import app.conn.report.ConnReporter;
import app.conn.report.PushEventListener;
import app.log2.IKLog;
import app.zendaro.MessageDispatcher;
import app.zendaro.MsgEventListener;
import app.zendaro.MessageListener;
import app.net.connection.ConnConfig;
import app.push2.PushAckListener;
import app.push2.PushConnection;
import app.push2.PushObserver;
import connconfig.ConnLogger;
import dispatch.ConnMessage;
import app.event2.EventDispatcher;
import unsigned.UInt64;

import tech.fenmeria.comm.facade.InKeConnClient;

/**
 * 长连接管理类
 */
public class ConnectionManager {
    /**
     * Made once in the constructor, so init and the listener methods share the same instances.
     */
    public final EventDispatcher sessionStore;
    public final PushConnection sender;
    public final MessageDispatcher listenerRegistry;
    public final MsgEventListener messageRouter;

    /**
     * Starts false; only login reads it, to decide whether to log.
     */
    public boolean initialized;
    /**
     * Null until init builds it.
     */
    public InKeConnClient client;

    public ConnectionManager() {
        initialized = false;
        messageRouter = new MsgEventListener();
        sender = new PushConnection();
        listenerRegistry = new MessageDispatcher();
        sessionStore = new EventDispatcher();
    }

    /**
     * Only calls clearCache on the client; before init it logs a warning and returns.
     */
    public void connect() {
        if (getClient() == null) {
            IKLog.warn("LuBanCommManager", "长连接还未初始化");
            return;
        }
        getClient().clearCache();
    }

    public boolean isConnected() {
        if (getClient() == null)
            return false;
        return getClient().isConnected();
    }

    public void disconnect() {
        if (getClient() == null)
            return;
        getClient().stop();
    }

    public void addSubscription(ConnConfig config) {
        if (getClient() == null) {
            IKLog.warn("LuBanCommManager", "长连接还未初始化");
            return;
        }
        getClient().updateConfig(config);
    }

    public void resetSession() {
        if (getClient() != null) {
            getClient().refreshAtomInfo();
        }
    }

    public void send(ConnMessage connMessage) {
        if (getClient() == null) {
            IKLog.warn("LuBanCommManager", "请先初始化鲁班通信SDK");
            // Without a client the message's retryPolicy gets 1005, the same code CommSdk.send
            // uses before init.
            connMessage.retryPolicy.onResult(1005, "请先初始化鲁班通信SDK", null);
            return;
        }
        getClient().sendMessage(connMessage);
    }

    public void closeChannel() {
        if (getClient() == null)
            return;
        getClient().disconnect();
    }

    /**
     * Returns true once msg is handed to the current Connection2, not when it is delivered; false
     * when there is no client or no connection state.
     */
    public boolean sendMessage(Object msg) {
        InKeConnClient client = getClient();
        if (client != null) {
            Connection2 connection = client.getConnState();
            if (connection != null) {
                connection.dispatch(msg);
                return true;
            }
        }
        return false;
    }

    /**
     * The user comes from the client's getEventListener and is null before init; CommSdk.stop
     * reads its value to unregister push.
     */
    public UInt64 getUser() {
        if (getClient() == null)
            return null;
        return getClient().getEventListener();
    }

    public void init(Application application) {
        ConnReporter reportPolicy = new ConnReporter(this);
        PushEventListener pushEventListener = new PushEventListener(this);
        // Parameters come from a supplier, so each request reads current device info through
        // getDeviceHeaders; message handlers are added in the order reporter, sessionStore,
        // messageRouter, sender.
        InKeConnClient.Builder builder = new InKeConnClient.Builder(application)
                .setParamsSupplier(() -> ConnectionManager.getDeviceHeaders())
                .setLogger(new ConnLogger())
                .addMessageHandler(reportPolicy)
                .addMessageHandler(sessionStore)
                .addMessageHandler(messageRouter)
                .addMessageHandler(sender)
                .addPushHandler(pushEventListener)
                .addConnectListener(listenerRegistry)
                .setAutoConnect(true);
        this.client = builder.build();
        // sender needs the built client, which does not exist while the builder is being set up,
        // so it is attached afterwards.
        sender.setConnClient(this.client);
        // The ConnReporter that handles messages also listens for push-ack status changes on
        // sender.
        setOnPushAckStatusChangedListener(reportPolicy);
    }

    public void login(UInt64 uint64, final ResultCallback callback) {
        if (getClient() == null) {
            if (isInitialized()) {
                IKLog.debug("LuBanCommManager", "start :长连接还未初始化");
            }
            // Without a client the callback always gets 2002; the debug log is written only when
            // initialized is true.
            callback.onResult(2002, "长连接还未初始化", null);
            return;
        }
        getClient().connect(uint64, new ConnCallback() {
            @Override
            public void onSuccess(JSONObject jSONObject) {
                callback.onResult(0, "成功", jSONObject);
            }

            @Override
            public void onFailure(int i, Throwable th, JSONObject jSONObject) {
                ResultCallback resultCallback = callback;
                // A null throwable becomes an empty message, e.g. onFailure(3, null, data) reaches
                // the caller as onResult(3, "", data).
                String message = th == null ? "" : th.getMessage();
                resultCallback.onResult(i, message, jSONObject);
            }
        });
    }

    public boolean subscribe(String str, final ResultCallback callback) {
        if (getClient() == null) {
            callback.onResult(1004, "长连接还未初始化", null);
            return false;
        }
        // Returns the client's subscribe result, or false after answering 1004 when there is no
        // client.
        return getClient().subscribe(str, new ConnCallback() {
            @Override
            public void onSuccess(JSONObject jSONObject) {
                callback.onResult(0, "成功", jSONObject);
            }

            @Override
            public void onFailure(int i, Throwable th, JSONObject jSONObject) {
                ResultCallback resultCallback = callback;
                String message = th == null ? "" : th.getMessage();
                resultCallback.onResult(i, message, jSONObject);
            }
        });
    }

    public void syncHistory(String topic, final ResultCallback callback) {
        if (getClient() == null) {
            callback.onResult(1004, "长连接还未初始化", null);
            return;
        }
        // Same adapter as subscribe, but the result reaches the caller only through the callback.
        getClient().syncHistoryMessages(topic, new ConnCallback() {
            @Override
            public void onSuccess(JSONObject jSONObject) {
                callback.onResult(0, "成功", jSONObject);
            }

            @Override
            public void onFailure(int i, Throwable th, JSONObject jSONObject) {
                ResultCallback resultCallback = callback;
                String message = th == null ? "" : th.getMessage();
                resultCallback.onResult(i, message, jSONObject);
            }
        });
    }

    public boolean unsubscribe(String str, final ResultCallback callback) {
        if (getClient() == null) {
            callback.onResult(1004, "长连接还未初始化", null);
            return false;
        }
        return getClient().unsubscribe(str, new ConnCallback() {
            @Override
            public void onSuccess(JSONObject jSONObject) {
                callback.onResult(0, "成功", jSONObject);
            }

            @Override
            public void onFailure(int i, Throwable th, JSONObject jSONObject) {
                ResultCallback resultCallback = callback;
                String message = th == null ? "" : th.getMessage();
                resultCallback.onResult(i, message, jSONObject);
            }
        });
    }

    /**
     * Device info converted to its parameter JSON; static so the builder's supplier can call it on
     * each request.
     */
    public static JSONObject getDeviceHeaders() {
        return AtomManager.getInstance()
                .getDeviceInfo()
                .toParamBuilder()
                .getJson();
    }

    public void addHandler(MessageListener handler) {
        listenerRegistry.addListener(handler);
    }

    public void removeHandler(MessageListener handler) {
        listenerRegistry.removeListener(handler);
    }

    public InKeConnClient getClient() {
        return client;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void register(PushObserver pushListener) {
        // Push observers are kept on sender, the handler that also gets the client after build.
        sender.addPushObserver(pushListener);
    }

    public void setOnPushAckStatusChangedListener(PushAckListener pushAckStatusChangedListener) {
        sender.setOnPushAckStatusChangedListener(pushAckStatusChangedListener);
    }

    public void unregister(PushObserver pushListener) {
        sender.removePushObserver(pushListener);
    }
}
