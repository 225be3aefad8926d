/*
 * Reads the app's manifest meta-data bundle through PackageManager with GET_META_DATA. Every
 * missing link, whether the package manager, the application info or the bundle itself, becomes a
 * RuntimeException, so callers get either a non-null Bundle or an exception.
 */
package app.env;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class MetaDataReader {
    @NonNull
    public static Bundle readMetaData(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new RuntimeException("无法获取packageManager, 无法获取metaData, 无法加载环境配置");
        }

        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable e) {
            // Any lookup failure, such as an unknown package name, is wrapped so the original
            // cause stays attached.
            throw new RuntimeException("无法获取applicationInfo, 无法获取metaData, 无法加载环境配置", e);
        }
        if (appInfo == null) {
            throw new RuntimeException("无法获取metaData, 无法加载环境配置");
        }

        Bundle metaData = appInfo.metaData;
        if (metaData == null) {
            // 不应出现的情况
            throw new RuntimeException("impossible: metaData=null");
        }

        return metaData;
    }
}
