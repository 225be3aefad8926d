/*
 * Singleton entry point to the communication SDK. init wires the ConnectionManager, ConfigLoader,
 * PushFacade and LuBanRadar once, and the other methods forward to ConnectionManager or
 * PushFacade. send, start, syncHistoryMsg, unsubscribe and refreshConfig test application first
 * and stop with a log when it is null; the others forward without that check. start logs a uid in
 * and binds push to it, and stop undoes that and tears the connection down.
 */
package app.comm;

import android.app.Application;
import android.app.NotificationManager;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import app.atom.AtomManager;
import app.atom.AtomNotifier;
import app.log2.IKLog;
import app.zendaro.MessageListener;
import app.serviceinfo.ServiceInfoManager;
import app.util.AppContext;
import comm.push.PushFacade;
import comm.push.PushListener;
import comm.push.VendorPluginLoader;
import connconfig.ConfigLoader;
import dispatch.ConnMessage;
import app.function.Consumer;

import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.protocol.VendorPushPlugin;
import tech.fenmeria.radar.LuBanRadar;
import unsigned.UInt64;

/**
 * 通信 SDK 入口。
 */
public class CommSdk {

    /** 单例。 */
    public static final CommSdk INSTANCE = new CommSdk();

    /**
     * Null until init; it doubles as the initialized flag that every guard in this class tests.
     */
    public Application application;
    /**
     * Built in the constructor, but its client only exists after init calls manager.init.
     */
    public final ConnectionManager manager;

    public CommSdk() {
        manager = new ConnectionManager();
    }

    public static CommSdk getInstance() {
        return INSTANCE;
    }

    public void init(Application application, NotificationHost notificationHost) {
        // A second init only logs a warning and returns, so the first Application and
        // NotificationHost passed in stay in effect.
        if (this.application != null) {
            IKLog.warnAutoTag("LuBanComm",
                new InkeConnException("Connection has been initialized"));
            return;
        }
        AppContext.init(application);
        this.application = application;
        // manager.init builds the connection client, so ConfigLoader is handed the manager only
        // after it has one.
        manager.init(application);
        ConfigLoader.getInstance()
            .init(application, manager, null);

        // The PushConfig adapter reads device info at each call, from AtomManager,
        // ServiceInfoManager and VendorPluginLoader, and leaves notification decisions to
        // notificationHost.
        PushFacade.getInstance().init(application,
            manager,
            new PushFacade.PushConfig() {
                @Override
                public void fetchSmid(Consumer<String> callback) {
                    String smid = getAppId();
                    final String DEBUG_TAG = "getSmidDirectly, smid: ";
                    new StringBuilder().append(DEBUG_TAG).append(smid);
                    // If the smid is already known the callback fires synchronously; otherwise a
                    // one-shot AtomListener waits for it and removes itself after delivering it.
                    if (!TextUtils.isEmpty(smid)) {
                        callback.accept(smid);
                    } else {
                        AtomManager.getInstance()
                            .addListener(new AtomManager.AtomListener() {
                                @Override
                                public void onSmid(String newSmid) {
                                    final String DEBUG_TAG = "getSmidAsync, smid: ";
                                    new StringBuilder().append(DEBUG_TAG).append(smid);
                                    callback.accept(newSmid);
                                    AtomManager.getInstance()
                                        .removeListener(this);
                                }

                                @Override
                                public void onUid(String uid) {
                                    AtomNotifier.notifyListener(this, uid);
                                }

                                @Override
                                public void onOaid(String oaid) {
                                }
                            });
                    }
                }

                @Override
                public boolean isEnabled() {
                    return notificationHost.isNotificationEnabled();
                }

                @Override
                public void configureChannels(NotificationManager nm) {
                    notificationHost.setupNotificationChannel(nm);
                }

                @Override
                public String getAppId() {
                    return AtomManager.getInstance()
                        .getDeviceInfo()
                        .getSmId();
                }

                @Override
                public String getAppKey() {
                    return ServiceInfoManager.getInstance()
                        .getValue("PUSH_REGISTER_URL");
                }

                @Override
                public List<VendorPushPlugin> getPlugins() {
                    return VendorPluginLoader.getInstance()
                        .getPlugins();
                }

                @Override
                public Map<String, String> getExtras() {
                    return AtomManager.getInstance()
                        .getDeviceInfo()
                        .toMap();
                }

                @Override
                public String getChannel() {
                    return AtomManager.getInstance()
                        .getDeviceInfo()
                        .getIkAppId();
                }
            });
        // Push registers by device id at init, before any uid exists; start later calls
        // registerWhenLogin with the uid.
        PushFacade.getInstance()
            .registerByDeviceId();
        LuBanRadar.getInstance()
            .init(application);
        IKLog.debug("LuBanComm", "init");
    }

    public boolean isConnected() {
        return manager.isConnected();
    }

    @Deprecated
    public void refreshConfig(String host) {
        if (application == null) {
            IKLog.warn("LuBanComm",
                "refreshConfigUrl:" + new InkeConnException("请先初始化"));
            return;
        }
        // The host argument is not used; refresh is always called with null.
        ConfigLoader.getInstance().refresh(null);
    }

    public void send(ConnMessage connMessage) {
        if (application == null) {
            IKLog.error("LuBanComm",
                "send:" + new InkeConnException("请先初始化鲁班通信SDK"));
            // Before init a non-null message still gets a result, code 1005, through its
            // retryPolicy; a null message is only logged.
            if (connMessage != null) {
                connMessage.retryPolicy.onResult(1005, "请先初始化鲁班通信SDK", null);
            }
            return;
        }
        manager.send(connMessage);
    }

    public void start(long uid, final ResultCallback resultCallback) {
        if (this.application == null) {
            IKLog.warn("LuBanComm",
                "start:" + new InkeConnException("请先初始化"));
            return;
        }

        // A null callback becomes NO_OP so the code below can call onResult without checking.
        final ResultCallback realCallback =
            resultCallback == null ? ResultCallback.NO_OP : resultCallback;

        IKLog.debug("LuBanComm", "start: uid = " + uid);
        // ConfigLoader is initialised again with the same arguments on every start.
        ConfigLoader.getInstance().init(this.application, this.manager, null);
        // The login result reaches realCallback asynchronously through ConnectionManager.login;
        // push registration and the radar run right after it without waiting for that result.
        manager.login(UInt64.fromLong(uid), realCallback);

        PushFacade.getInstance()
            .registerWhenLogin(uid);

        LuBanRadar.getInstance().setEnabled(true);
    }

    public void stop(boolean isUnRegisterPush, ResultCallback resultCallback) {
        final ResultCallback realCallback =
            resultCallback == null ? ResultCallback.NO_OP : resultCallback;

        // stop has no init guard; the radar is turned off and the config loader stopped before the
        // connection is touched.
        LuBanRadar.getInstance().setEnabled(false);

        ConfigLoader.getInstance().stop();
        // The uid comes from the client's current user, so it is read before disconnect and
        // closeChannel run.
        if (isUnRegisterPush && manager.getUser() != null) {
            // The whole 64-bit uid, as registerWhenLogin bound it.
            long uid = manager.getUser().value;
            PushFacade.getInstance()
                .unRegisterWhenLogout(uid);
        }
        // disconnect calls client.stop and closeChannel calls client.disconnect, in that order.
        manager.disconnect();
        manager.closeChannel();
        // Success is reported as soon as the calls above return, not on any confirmation from the
        // server.
        realCallback.onResult(0, "成功", null);
    }

    /**
     * 添加消息订阅
     */
    public void subscribe(String topic, final ResultCallback resultCallback) {
        // Unlike the other topic calls there is no init guard here; without a client
        // ConnectionManager answers 1004.
        final ResultCallback realCallback =
            resultCallback == null ? ResultCallback.NO_OP : resultCallback;
        manager.subscribe(topic, realCallback);
    }

    public void syncHistoryMsg(String topic, final ResultCallback resultCallback) {
        if (this.application == null) {
            IKLog.warn("LuBanComm",
                "syncHistoryMsg:" + new InkeConnException("请先初始化"));
            return;
        }
        final ResultCallback realCallback =
            resultCallback == null ? ResultCallback.NO_OP : resultCallback;
        manager.syncHistory(topic, realCallback);
    }

    public void unsubscribe(String topic, final ResultCallback resultCallback) {
        if (this.application == null) {
            IKLog.warn("LuBanComm", "unsubscribe:" + new InkeConnException("请先初始化"));
            return;
        }
        final ResultCallback realCallback =
            resultCallback == null ? ResultCallback.NO_OP : resultCallback;
        manager.unsubscribe(topic, realCallback);
    }

    public void addMessageHandler(MessageListener listener) {
        // Handlers go into the listenerRegistry that ConnectionManager.init installs as the
        // client's connect listener.
        manager.addHandler(listener);
    }

    public void removeMessageHandler(MessageListener listener) {
        manager.removeHandler(listener);
    }

    public void connect() {
        // ConnectionManager.connect only clears the client's cache.
        manager.connect();
    }

    public void close() {
        // Delegates to resetSession, which calls refreshAtomInfo on the client if one exists.
        manager.resetSession();
    }

    public void addPushListener(PushListener push) {
        PushFacade.getInstance()
            .addListener(push);
    }

    public void removePushListener(PushListener push) {
        PushFacade.getInstance()
            .removeListener(push);
    }

    public List<PushListener> getPushList() {
        // Returns whatever list PushFacade.getListeners returns.
        return PushFacade.getInstance()
            .getListeners();
    }
}
