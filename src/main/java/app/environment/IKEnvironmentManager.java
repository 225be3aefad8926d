/*
 * Process-wide singleton that owns one EnvironmentConfig and the application context, serves the
 * current environment's data through them, and runs environment switches with listener callbacks.
 * init must run first: every getter calls checkInitialized, which throws until both fields are
 * set. After init and after each switch, the current environment's token is pushed into the
 * AtomManager configuration. Listeners live in a CopyOnWriteArrayList, so adding or removing one
 * during a notification loop does not disturb it.
 */
package app.environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.env.PackageInfoUtils;
import app.env.IkLog;
import app.environment.callback.EnvironmentListener;
import app.log2.IKLog;
import app.atom.AtomManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.fenmeria.ikenv.environment.IKEnvironment;

public class IKEnvironmentManager {

    @SuppressLint("StaticFieldLeak")
    public static final IKEnvironmentManager INSTANCE = new IKEnvironmentManager();

    public EnvironmentConfig _config;
    public Context appContext;

    // 观察者集合, 多线程用 CopyOnWriteArrayList
    public final CopyOnWriteArrayList<EnvironmentListener> listeners = new CopyOnWriteArrayList<>();

    public final void checkInitialized() {
        if (_config == null) {
            throw new RuntimeException("IKEnvironmentManager未初始化");
        }
        if (appContext == null) {
            throw new RuntimeException("Context 不能为空");
        }
    }


    /**
     * Calls onEnvironmentCreated on each non-null listener with the environment read after the
     * switch was saved.
     */
    public final void notifyEnvironmentChanged(IKEnvironment newEnv) {
        for (EnvironmentListener listener : listeners) {
            if (listener != null) {
                listener.onEnvironmentCreated(newEnv);
            }
        }
    }

    /**
     * Runs before anything is saved, so listeners still see the old environment as current.
     */
    public final void notifyEnvironmentSwitching(IKEnvironment oldEnv, IKEnvironment newEnv) {
        for (EnvironmentListener listener : listeners) {
            if (listener != null) {
                listener.onEnvironmentChanged(oldEnv, newEnv);
            }
        }
    }

    public IKEnvironment getCurrentEnvironment() {
        checkInitialized();
        return this._config.currentEnvironment();
    }

    public Map<String, Object> getCurrentConfig() {
        checkInitialized();
        return this._config.currentConfig();
    }

    public String getCurrentServiceUrl() {
        checkInitialized();
        return this._config.currentServiceUrl();
    }

    public IKEnvironment getDefaultEnvironment() {
        checkInitialized();
        return this._config.defaultEnvironment();
    }

    /**
     * Builds a new set on each call, holding only supported names whose service URL is non-empty.
     */
    public Set<String> getAvailableEnvironments() {
        checkInitialized();
        Set<String> all = IKEnvironment.getSupportedEnv();
        Set<String> available = new HashSet<>();
        for (String envName : all) {
            IKEnvironment env = IKEnvironment.get(envName);
            if (_config.hasServiceUrl(env)) {
                available.add(envName);
            }
        }
        return available;
    }

    /**
     * A second call only logs and returns, even with a different context. The application context
     * is used when available so the stored reference is not tied to one screen's lifetime.
     */
    public void init(Context context) {
        if (_config != null) {
            IkLog.logDebug("无需重复初始化");
            return;
        }
        // Context 变量的生命周期绑定应用生命周期
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        EnvironmentConfig _config = EnvironmentConfig.create(context);
        // On the first launch after an app update, the cached environment is dropped and the
        // default is used; the history is read first only for the log message.
        if (PackageInfoUtils.isUpdated(context) &&
                PackageInfoUtils.hasUpdateChanged(context)) {
            IKEnvironment _history = _config.historyEnvironment();
            // 重置环境
            _config.resetEnvironment(context);
            IkLog.logInfo(String.format("应用在覆盖安装后首次打开, 强制使用默认环境并清理缓存, 被清理的历史环境缓存=%s", _history));
        }
        // Both fields must be set before syncToken and getCurrentEnvironment, since they call
        // checkInitialized.
        IKEnvironmentManager.this.appContext = context;
        IKEnvironmentManager.this._config = _config;
        syncToken();
        IkLog.logInfo(String.format("完成初始化, 当前环境=%s (默认环境=%s)", getCurrentEnvironment(), getDefaultEnvironment()));
    }

    public void addListener(EnvironmentListener listener) {
        if (listeners.add(listener)) {
            IKLog.info("IKEnv", "新注册了一个环境切换观察者: " + listener.getClass().getName() + "|" + listener.hashCode());
        }
    }

    /**
     * A null or empty token is skipped, so the previously applied token stays in place.
     */
    public final void updateIkToken() {
        checkInitialized();
        String ikTokenVal = _config.currentToken();
        if (!TextUtils.isEmpty(ikTokenVal)) {
            AtomManager.getInstance().newConfig().setIkToken(ikTokenVal).apply();
            IkLog.logInfo("已更新 ik_token");
        }
    }

    /**
     * Steps run in this order: read the old environment, notify switching, save, sync the token,
     * read back the new environment, notify the change. No check skips the switch when env equals
     * the current environment.
     */
    public void switchEnvironment(IKEnvironment env) {
        checkInitialized();
        IKEnvironment oldEnv = this.getCurrentEnvironment();
        notifyEnvironmentSwitching(oldEnv, env);
        IkLog.logInfo(String.format("正在切换环境:  当前环境 %s -> 新环境 %s", oldEnv, env));
        _config.saveEnvironment(env, appContext);
        syncToken();
        IKEnvironment newEnv = this.getCurrentEnvironment();
        IkLog.logInfo(String.format("完成环境切换: 当前环境 %s", newEnv));
        notifyEnvironmentChanged(newEnv);
    }

    public void removeListener(EnvironmentListener listener) {
        if (listeners.remove(listener)) {
            IKLog.info("IKEnv", "移除了一个环境切换观察者: " + listener.getClass().getName() + "|" + listener.hashCode());
        }
    }

    public static IKEnvironmentManager getInstance() {
        return INSTANCE;
    }

    public final void syncToken() {
        updateIkToken();
    }
}
