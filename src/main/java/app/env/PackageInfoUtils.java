/*
 * Reads the app's first-install and last-update times from PackageManager, and compares them with
 * a last-update time stored in SharedPreferences. From these it tells a fresh install from an
 * update and detects a change since the stored time was recorded. Failed lookups yield -1 rather
 * than throwing. The stored value is cached in the static cachedInstallHistory, and
 * hasUpdateChanged writes the current time back at most once per process.
 */
package app.env;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import app.log2.IKLog;

public class PackageInfoUtils {
    /**
     * Sentinel for an unavailable time; isValidTime treats only this exact value as invalid.
     */
    private static final long NO_TIME_TYPE = -1;

    public static long getFirstInstallTime(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (packageManager != null && packageName != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    return packageInfo.firstInstallTime;
                }
            } catch (Exception e) {
                // Lookup failures are logged as warnings and fall through to the sentinel.
                IKLog.warn("IKEnv", String.format("%s: 获取PackageInfo Failed， e=%s", "PackageInfoUtils", e.getMessage()));
            }
        }
        return NO_TIME_TYPE;
    }


    public static long getLastUpdateTime(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (packageManager != null && packageName != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    return packageInfo.lastUpdateTime;
                }
            } catch (Exception e) {
                IKLog.warn("IKEnv", String.format("%s: 获取PackageInfo Failed， e=%s", "PackageInfoUtils", e.getMessage()));
            }
        }
        return NO_TIME_TYPE;
    }

    /**
     * 判断应用是否为首次安装
     */
    public static boolean isNotUpdated(@NonNull Context context) {
        long firstInstallTime = getFirstInstallTime(context);
        long lastUpdateTime = getLastUpdateTime(context);
        // Equal times mean no update has happened. For example, 1000 and 1000 gives true, 1000 and
        // 2000 gives false, and -1 for both gives false because the first time must be valid.
        return (isValidTime(firstInstallTime) && firstInstallTime == lastUpdateTime);
    }

    public static boolean isValidTime(long time) {
        return time != NO_TIME_TYPE;
    }

    /**
     * 判断应用是否为升级安装
     */
    public static boolean isUpdated(@NonNull Context context) {
        return !isNotUpdated(context);
    }

    /**
     * -1 here means nothing is cached, so every read goes back to SharedPreferences.
     */
    public static long cachedInstallHistory = NO_TIME_TYPE;
    public static boolean historySaved;

    /**
     * 判断应用的安装记录是否发生了变更
     */
    @SuppressLint("ApplySharedPref")
    public static boolean hasUpdateChanged(@NonNull Context context) {
        // History is read before the save below, so this call compares against the earlier value.
        // Stored 1000 with current 1000 gives false, stored 1000 with current 2000 gives true,
        // nothing stored gives true, and stored 1000 with current unreadable gives false.
        long installHistory = getUpdateInstallHistory(context);
        long lastUpdateTime = getLastUpdateTime(context);
        if (!historySaved && isValidTime(lastUpdateTime)) {
            saveUpdateInstallHistory(context, lastUpdateTime);
            historySaved = true;
        }
        // 没有历史记录, 或最新更新时间有效且与历史记录不同时, 判定为发生了变更;
        return !(isValidTime(installHistory) && (!isValidTime(lastUpdateTime) || installHistory == lastUpdateTime));
    }

    public static long getUpdateInstallHistory(@NonNull Context context) {
        final String spName = "ah_env_package_info_cache_name";
        if (isValidTime(cachedInstallHistory)) {
            return cachedInstallHistory;
        }
        // 读取当前的缓存
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("update_install_history")) {
            cachedInstallHistory = sp.getLong("update_install_history", NO_TIME_TYPE);
            return cachedInstallHistory;
        }
        // 兼容老的名字
        final String oldSpName = "ikenv_package_info_cache_name";
        // Falls back to the older file and key, so a value saved under the previous names is still
        // found; saveUpdateInstallHistory writes only the new name.
        sp = context.getSharedPreferences(oldSpName, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("ikenv_key_update_install_history")) {
            cachedInstallHistory = sp.getLong("ikenv_key_update_install_history", NO_TIME_TYPE);
            return cachedInstallHistory;
        }
        // When neither name holds a value, the cache stays unset and the next call reads again.
        cachedInstallHistory = NO_TIME_TYPE;
        return cachedInstallHistory;
    }

    public static void saveUpdateInstallHistory(@NonNull Context context, long time) {
        final String spName = "ah_env_package_info_cache_name";
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        if (sp != null) {
           sp.edit().putLong("update_install_history", time).apply();
        }

        // deleteSharedPreferences exists only from API 24 (N); below that the old file stays, but
        // reads check the new name first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final String oldSpName = "ikenv_package_info_cache_name";
            context.deleteSharedPreferences(oldSpName);
        }
    }
}
