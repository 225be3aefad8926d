/*
 * Keeps one static switch object that is handed to ServiceInfoManager at start. start turns the
 * switch off and then initializes ServiceInfoManager with the app key, so the switch reads off at
 * init until enable or setEnabled(true) turns it on.
 */
package app.init;

import android.content.Context;

import app.environment.facade.EnvironmentFacade;
import app.serviceinfo.ServiceInfoManager;
import service.refresh.RefreshStrategy;

/**
 * 启动入口, 并控制传给ServiceInfoManager的开关
 */
public class SdkStarter {

    //传给ServiceInfoManager的开关配置
    public static final RefreshStrategy.ControllableRefreshStrategy config = new RefreshStrategy.ControllableRefreshStrategy();

    /**
     * 先关闭开关, 再用appKey初始化ServiceInfoManager
     */
    public static void start(Context context) {
        config.setEnabled(false);
        final String sdkKey = EnvironmentFacade.getAppKey();
        // config is passed as an object reference, so later setEnabled calls change the same
        // object ServiceInfoManager received.
        ServiceInfoManager.getInstance().init(context, sdkKey, config);
    }

    /**
     * 打开开关
     */
    public static void enable() {
        setEnabled(true);
    }

    /**
     * 设置开关
     *
     * @param enabled 是否开启
     */
    public static void setEnabled(boolean enabled) {
        config.setEnabled(enabled);
    }

}
