/*
 * Keeps the current login result in memory and persists it to a file under a directory derived
 * from the app name and the environment. On a cold read it falls back to two other cache files,
 * one per environment and one per channel. A result loaded from a fallback file is passed through
 * unwrapCachedResult, which may replace it with an embedded user model, and is then written to the
 * platform file. Every in-memory change is pushed to registered UserDataCallback listeners with
 * the new value, null after clear.
 */
package account;

import android.text.TextUtils;

import app.environment.facade.EnvironmentFacade;
import app.log2.IKLog;
import app.serviceinfo.ServiceInfoManager;
import app.user.UserDataCallback;
import app.user.UserListeners;

import com.google.gson.JsonElement;

import java.io.File;

import app.util2.AppContextHolder;

import json.adapter.JsonUtils;

import storage.FileStorage;
import storage.KeyValueStorage;

import tech.fenmeria.user.util.StorageUtils;

public class LoginCache implements UserListeners<UserDataCallback> {
    /**
     * volatile because notifyListeners and unwrapCachedResult read it outside the synchronized
     * methods.
     */
    public volatile JsonElement loginResult;
    /**
     * A FileStorage created once in the constructor and used for every read, write and clear of
     * the three cache files.
     */
    public final KeyValueStorage storage;

    public LoginCache() {
        this.storage = new FileStorage();
    }

    // A cached result may hold the user model as an embedded JSON string; parse it and store the plain form.
    public void unwrapCachedResult() {
        // Returns early on a missing value. A value that is not a JSON object makes
        // getAsJsonObject throw IllegalStateException, which getLoginResult catches.
        if (loginResult == null || loginResult.isJsonNull()) return;
        JsonElement originModel = loginResult.getAsJsonObject().get("originUserModel");
        if (originModel != null && !originModel.isJsonNull()) {
            // The embedded model is a JSON string, for example "{\"uid\":1}". It is parsed into a
            // JsonElement and replaces the whole cached result.
            String s = originModel.getAsString();
            loginResult = JsonUtils.getGson().fromJson(s, JsonElement.class);
        } else {
            JsonElement legacyModel = loginResult.getAsJsonObject().get("a");
            if (legacyModel != null && !legacyModel.isJsonNull()) {
                String s = legacyModel.getAsString();
                loginResult = JsonUtils.getGson().fromJson(s, JsonElement.class);
            }
        }
        // Saves and notifies even when neither key was present, so a fallback result is always
        // copied into the platform file.
        saveLoginResult(loginResult);
    }

    /**
     * The memory copy is cleared and listeners are told (with null) before the three files are
     * deleted, so a getLoginResult that runs after this call returns still finds nothing to
     * reload.
     */
    public synchronized void clear() {
        IKLog.debug(AccountConstants.TAG, "[方法名称]:clear");
        loginResult = null;
        notifyListeners();
        storage.clear(getProcessCacheFile());
        storage.clear(getChannelCacheFile());
        storage.clear(getPlatformCacheFile());
    }

    /**
     * Lazy load. Memory is tried first, then the platform file, then the process file, then the
     * channel file, and the first non-null value wins.
     */
    public synchronized JsonElement getLoginResult() {
        try {
            if (loginResult == null) {
                loginResult = storage.read(getPlatformCacheFile(), JsonElement.class);
                if (loginResult == null) {
                    loginResult = storage.read(getProcessCacheFile(), JsonElement.class);
                    if (loginResult == null) {
                        loginResult = storage.read(getChannelCacheFile(), JsonElement.class);
                    }
                    // Runs only when the platform file was empty, so only values from the two
                    // fallback files are unwrapped and copied into the platform file. Later cold
                    // loads then stop at the platform file.
                    unwrapCachedResult();
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is swallowed, and whatever loginResult holds at that point
            // is returned, possibly null.
            e.printStackTrace();
        }
        return loginResult;
    }

    @Override
    public void notifyListeners() {
        // Each listener receives the current loginResult, which is null after clear.
        for (UserDataCallback l : listeners) {
            l.onUserUpdated(loginResult);
        }
    }

    @Override
    public void addListener(UserDataCallback listener) {
        listeners.add(listener);
    }

    /**
     * Behaves the same as setLoginResult apart from the log text. It updates memory, notifies,
     * then writes only the platform file.
     */
    public synchronized void saveLoginResult(JsonElement jsonElement) {
        IKLog.debug(AccountConstants.TAG, "[方法名称]:save");
        this.loginResult = jsonElement;
        notifyListeners();
        storage.write(getPlatformCacheFile(), jsonElement);
    }

    public synchronized void setLoginResult(JsonElement loginResult) {
        IKLog.debug(AccountConstants.TAG, "[方法名称]:set");
        this.loginResult = loginResult;
        notifyListeners();
        storage.write(getPlatformCacheFile(), loginResult);
    }

    /**
     * The app name falls back from ApplicationInfo.name to className to packageName when a value
     * is empty.
     */
    public static String getProcessDir() {
        String environment = EnvironmentFacade.getDefaultEnvironment().getName();
        String appName = AppContextHolder.getAppContext().getApplicationInfo().name;
        if (TextUtils.isEmpty(appName)) {
            appName = AppContextHolder.getAppContext().getApplicationInfo().className;
        }
        if (TextUtils.isEmpty(appName)) {
            appName = AppContextHolder.getAppContext().getApplicationInfo().packageName;
        }
        // For example, app name "demo" and environment "prod" give "demo_prod", so this returns
        // the base dir, a separator, "demo_prod" and a trailing separator.
        String dirTag = appName.concat("_").concat(environment);
        return StorageUtils.getBaseDir()
                + File.separator
                + dirTag
                + File.separator;
    }

    public static String getChannelDir() {
        String channel = ServiceInfoManager.getInstance().getConfigName();
        String appName = AppContextHolder.getAppContext().getApplicationInfo().name;
        if (TextUtils.isEmpty(appName)) {
            appName = AppContextHolder.getAppContext().getApplicationInfo().className;
        }
        if (TextUtils.isEmpty(appName)) {
            appName = AppContextHolder.getAppContext().getApplicationInfo().packageName;
        }
        // The channel config name replaces the environment, so "demo" with channel "ch1" gives
        // "demo_ch1".
        String dirTag = appName.concat("_").concat(channel);
        return StorageUtils.getBaseDir()
                + File.separator
                + dirTag
                + File.separator;
    }

    public static String getPlatformDir() {
        String environment = EnvironmentFacade.getDefaultEnvironment().getName();
        String appName = AppContextHolder.getAppContext().getApplicationInfo().name;
        if (TextUtils.isEmpty(appName)) {
            appName = AppContextHolder.getAppContext().getApplicationInfo().className;
        }
        if (TextUtils.isEmpty(appName)) {
            appName = AppContextHolder.getAppContext().getApplicationInfo().packageName;
        }
        // Adds a "_platform" suffix, so "demo" with "prod" gives "demo_prod_platform", a directory
        // separate from the process dir.
        String dirTag = appName.concat("_").concat(environment).concat("_").concat("platform");
        return StorageUtils.getBaseDir()
                + File.separator
                + dirTag
                + File.separator;
    }

    /**
     * Appends a separator, "login", a separator and "loginresult.cache" to a dir that already ends
     * in a separator, for example base/demo_prod//login/loginresult.cache.
     */
    public static String getProcessCacheFile() {
        String baseDir = getProcessDir();
        return baseDir
                + File.separator
                + "login"
                + File.separator
                + "loginresult.cache";
    }

    public static String getChannelCacheFile() {
        String baseDir = getChannelDir();
        return baseDir
                + File.separator
                + "login"
                + File.separator
                + "loginresult.cache";
    }

    public static String getPlatformCacheFile() {
        String baseDir = getPlatformDir();
        return baseDir
                + File.separator
                + "login"
                + File.separator
                + "loginresult.cache";
    }
}
