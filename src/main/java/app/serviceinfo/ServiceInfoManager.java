/*
 * Process-wide singleton that holds the application Context and a ServiceInfoClient, which maps
 * URLs to cache keys and keys back to URLs. init must run first: it stores the context and calls
 * loadConfig. A later init is ignored once both the context and the config are set. loadConfig on
 * its own can still swap in a client for a different name, cancelling the old one first. The
 * getters assert that init has run, and they return null or "" when it has not.
 */
package app.serviceinfo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.HttpUrl;

import app.log2.IKLog;
import service.refresh.RefreshStrategy;
import urlutil.UrlUtils;

public class ServiceInfoManager {

    /**
     * Keeps a Context in a static field; init asserts that it is an Application, so the retained
     * context is the app-wide one.
     */
    @SuppressLint("StaticFieldLeak")
    public static final ServiceInfoManager INSTANCE = new ServiceInfoManager();

    @Nullable
    public Context appContext;

    @Nullable
    public ServiceInfoClient config;

    @Nullable
    public String configName;

    /**
     * Read through isDebug; when it is set, ServiceInfoStore adds raw stored and asset content to
     * its diagnostic messages.
     */
    public boolean debug;

    public boolean isDebug() {
        return debug;
    }

    /**
     * For the same name, the existing client is kept and the new strategy is ignored. For a
     * different name, the old client is cancelled before it is replaced.
     */
    public void loadConfig(String name, RefreshStrategy strategy) {

        Assertions.ensurePreCondition(ServiceInfoUrls.isRootUrl(name),
                "find a config exception, check your config and config's content!");

        if (config == null) {
            config = ServiceInfoClient.create(name, strategy);
            configName = name;
        } else {

            boolean isSameConfig = ServiceInfoUrls.isSameString(name, configName);

            if (!isSameConfig) {
                config.cancel();
                config = ServiceInfoClient.create(name, strategy);
                configName = name;
            }
        }

        Assertions.ensurePostConditionFormat(config != null, "Can't apply config.");
    }

    @Nullable
    public String resolveUrl(String resolvedUrl) {

        Assertions.ensurePreCondition(appContext != null, "Need to initialize service info manager first.");

        if (config != null) {

            // 能解析的Url先规范化再查找
            HttpUrl httpUrl = HttpUrl.parse(resolvedUrl);
            String cacheKey;
            if (httpUrl == null) {
                cacheKey = config.getKeyByUrl(resolvedUrl);
            } else {
                String fixedResolvedUrl = UrlUtils.normalize(httpUrl);
                cacheKey = config.getKeyByUrl(fixedResolvedUrl);
            }

            return cacheKey;
        }

        return null;
    }

    @NonNull
    public String getConfigName() {

        Assertions.ensurePreCondition(configName != null, "Need to initialize service info manager first.");

        // Covers the case where the assertion returns instead of throwing.
        return configName == null ? "" : configName;
    }

    @Nullable
    public Context getContext() {

        Assertions.ensurePreCondition(appContext != null, "Need to initialize service info manager first.");

        return appContext;
    }

    /**
     * Despite the parameter name, it returns the URL mapped to the key, or "" when no config is
     * loaded.
     */
    public String getValue(String cacheKey) {

        Assertions.ensurePreCondition(appContext != null, "Need to initialize service info manager first.");
        Assertions.ensurePreCondition(!TextUtils.isEmpty(cacheKey), "key is empty!");

        if (config != null) {

            return config.getUrlByKey(cacheKey);
        }

        return "";
    }

    public static ServiceInfoManager getInstance() {

        return INSTANCE;
    }

    public void init(Context appContext, String configName, RefreshStrategy refreshStrategy) {

        // check config name
        if (!ServiceInfoUrls.isRootUrl(configName)) {
            // The explicit return stops initialization with an invalid name even if the assertion
            // does not throw.
            Assertions.ensurePreCondition(false, "Config is invalid!");
            return;
        }

        // Re-init is skipped only when both fields are set, so a call after a failed config load
        // tries again.
        if (this.appContext != null && this.config != null) {
            IKLog.warn("ServiceInfo", "You init service info manager many times, but we just work for the first one.");
            return;
        }

        Assertions.ensurePreCondition(appContext instanceof Application,
                "appContext must be subclass of application, " +
                        "You can get valid context by using context.getApplicationContext()");

        this.appContext = appContext;
        loadConfig(configName, refreshStrategy);

        IKLog.debug("ServiceInfo", "Service info manager initialized.");
    }
}
