/*
 * Coordinates push registration over a long connection and vendor plugins. init stores the
 * application, connection client and config, sets up channels on Android O and later, and reports
 * the push switch. It then creates the long-connection loader when push is enabled and a client is
 * given, and initializes each vendor plugin. Device and login registration both get the smid from
 * the config through a callback, post a register request on a background thread, then register or
 * bind an alias on each plugin. Logout removes the loader and unbinds aliases. The register and
 * logout paths read fields that only init sets, so init must run first.
 */
package comm.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.comm.ConnectionManager;
import app.log.Logger;
import app.log2.IKLog;
import app.model.BaseResponse;
import app.model.TypedValue;
import app.push.PushReporter;
import app.util3.PushUtils;

import app.function.Consumer;

import push.register.PushRegisterHelper;

import tech.fenmeria.comm.protocol.VendorPushPlugin;
import tech.fenmeria.comm.push.platform.inke.InKePushLoader;
import tech.fenmeria.network.IKNetworkManager;

public class PushFacade {

    public Application application;

    /**
     * A copy-on-write list lets listeners be added or removed while another thread iterates it,
     * with no ConcurrentModificationException. Duplicates are kept, and remove drops one
     * occurrence.
     */
    public final List<PushListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectionManager pushClient;
    public InKePushLoader inkePushLoader;
    /**
     * Set only by realRegisterByDeviceId once the smid passes its check. Login registration leaves
     * it unchanged.
     */
    public boolean registered = false;

    public PushConfig config;

    public PushConfig getPushConfig2() {
        return config;
    }

    public static final PushFacade instance = new PushFacade();
    public List<VendorPushPlugin> plugins;

    /**
     * 初始化推送服务
     * @param application 应用实例
     * @param pushClient 长链接客户端
     * @param pushConfig 推送配置
     */
    public void init(Application application, ConnectionManager pushClient, PushConfig pushConfig) {

        Logger.log("PushFacade", "init :" + pushConfig);

        this.application = application;
        this.pushClient = pushClient;
        this.config = pushConfig;

        // Notification channels exist only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) application
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                pushConfig.configureChannels(notificationManager);
            }
        }

        PushReporter.reportPushSwitch(application);

        // The loader is created only when push is enabled and a client is present. Otherwise it
        // stays null, and login and logout skip registering it with the connection.
        if (pushConfig.isEnabled()) {
            // 初始化长连推送
            if (pushClient != null) {
                inkePushLoader = new InKePushLoader(application);
            }
        }

        // 初始化第三方sdk
        plugins = Collections.unmodifiableList(pushConfig.getPlugins());
        for (VendorPushPlugin plugin : plugins) {
            plugin.initialize(application);
        }
    }

    /**
     * An smid that PushUtils rejects is logged and dropped. Otherwise the post runs off the
     * caller's thread, and the plugin loop below runs right away without waiting for the post.
     */
    public final void realRegisterByDeviceId(String smid) {
        if (PushUtils.isEmptyDeviceId(smid)) {
            IKLog.error("PushFacade", "realRegisterByDeviceId，smid 非法，注册失败，smid = " + smid);
            return;
        }
        Logger.log("PushFacade", "realRegisterByDeviceId, smid: " + smid);
        registered = true;
        // The device's registration at PUSH_REGISTER_URL (uid 0: the request leaves "id" out).
        PushUtils.runInThread(() -> IKNetworkManager.getInstance().postTyped(PushRegisterHelper.buildRegisterRequest(application, 0), new TypedValue<>(BaseResponse.class), null));
        for (VendorPushPlugin plugin : plugins) {
            plugin.register(application);
        }

    }

    /**
     * Same smid check as device registration. Here the uid is also bound as an alias on each
     * plugin.
     */
    public final void realRegisterWhenLogin(long uid, String smid) {
        if (PushUtils.isEmptyDeviceId(smid)) {
            IKLog.error("PushFacade", "realRegisterWhenLogin，smid 非法，注册失败，smid = " + smid);
            return;
        }

        Logger.log("PushFacade", "realRegisterWhenLogin uid:" + uid + ",  smid: " + smid);
        // The device's registration again, now with the uid.
        PushUtils.runInThread(() -> IKNetworkManager.getInstance().postTyped(PushRegisterHelper.buildRegisterRequest(application, uid), new TypedValue<>(BaseResponse.class), null));

        for (VendorPushPlugin plugin : plugins) {
            plugin.bindAlias(application, uid);
        }
    }

    /**
     * Returns with an error log when init has not set a config. registerWhenLogin calls fetchSmid
     * without this check.
     */
    public void registerByDeviceId(){
        if (getPushConfig2() == null) {
            IKLog.error("PushFacade", "registerByDeviceId getPushConfig() is null, please int sdk first");
            return;
        }
        Logger.log("PushFacade", "registerByDeviceId");
        getPushConfig2().fetchSmid(smid -> realRegisterByDeviceId(smid));
    }

    /**
     * 注册/绑定账号
     */
    public void registerWhenLogin(long uid) {
        Logger.log("PushFacade", "registerWhenLogin uid:" + uid);

        // The loader is attached to the long connection before the smid is fetched. Both must be
        // non-null.
        if (pushClient != null && inkePushLoader != null) {
            pushClient.register(inkePushLoader);
        }

        // Login registration continues only when the config delivers the smid through this
        // callback.
        getPushConfig2().fetchSmid(smid -> onSmidReady(uid, smid));
    }

    /**
     * 账号注销
     * 
     * @param uid 登出的uid
     */
    public void unRegisterWhenLogout(long uid) {
        Logger.log("PushFacade", "unRegisterWhenLogout" + uid);

        // 反注册长连推送
        if (pushClient != null && inkePushLoader != null) {
            pushClient.unregister(inkePushLoader);
        }

        // 第三方推送别名删除绑定
        for (VendorPushPlugin plugin : plugins) {
            plugin.unbindAlias(application, uid);
        }
        // Runs after the local loader and plugin aliases are removed for the uid.
        PushRegisterHelper.unRegisterPushByUid(application, uid);
    }

    public static PushFacade getInstance() {
        return instance;
    }

    private void onSmidReady(long uid, String smid) {
        realRegisterWhenLogin(uid, smid);
    }

    /**
     * 获取监听器列表
     */
    public List<PushListener> getListeners() {
        return listeners;
    }

    public void addListener(PushListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PushListener listener) {
        listeners.remove(listener);
    }

    /**
     * Given to init. isEnabled gates long-connection push, fetchSmid delivers the device id
     * through a callback, and getPlugins supplies the vendor plugins to initialize.
     */
    public interface PushConfig {

        boolean isEnabled();

        void fetchSmid(Consumer<String> callback);

        void configureChannels(NotificationManager notificationManager);

        String getChannel();

        String getAppId();
        String getAppKey();

        List<VendorPushPlugin> getPlugins();

        Map<String, String> getExtras();

    }

}
