/*
 * Static entry point that forwards every call to the IKEnvironmentManager singleton. It covers
 * setup, reading the current and default environment and its settings, switching environments, and
 * adding or removing listeners for switches. No state is held here; each call fetches the manager
 * again.
 */
package app.environment.facade;

import android.content.Context;

import java.util.Map;
import java.util.Set;

import tech.fenmeria.ikenv.environment.IKEnvironment;

import app.environment.IKEnvironmentManager;
import app.environment.callback.EnvironmentListener;

/**
 * 外部使用的入口类
 */
public class EnvironmentFacade {

    public static void init(Context context) {
        IKEnvironmentManager.getInstance().init(context);
    }

    public static IKEnvironment getEnvironment() {
        return IKEnvironmentManager.getInstance().getCurrentEnvironment();
    }

    /**
     * 默认的环境
     */
    public static IKEnvironment getDefaultEnvironment() {
        return IKEnvironmentManager.getInstance().getDefaultEnvironment();
    }

    public static Map<String, Object> getExtras() {
        // Returns the manager's current config map.
        return IKEnvironmentManager.getInstance().getCurrentConfig();
    }

    public static String getAppKey() {
        // The value returned is the manager's current service URL.
        return IKEnvironmentManager.getInstance().getCurrentServiceUrl();
    }

    public static Set<String> getTags() {
        // Returns the names the manager reports as available environments.
        return IKEnvironmentManager.getInstance().getAvailableEnvironments();
    }

    /**
     * 添加切换环境回调
     */
    public static void addListener(EnvironmentListener listener) {
        IKEnvironmentManager.getInstance().addListener(listener);
    }

    /**
     * 切换环境
     */
    public static void setEnvironment(IKEnvironment environment) {
        IKEnvironmentManager.getInstance().switchEnvironment(environment);
    }

    /**
     * 移除切换环境回调
     */
    public static void removeListener(EnvironmentListener listener) {
        IKEnvironmentManager.getInstance().removeListener(listener);
    }


}
