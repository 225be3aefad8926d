/*
 * Computes the app's storage directories once, when the class loads, and creates them on disk. The
 * app root sits under the external files directory, falling back to internal files, in a SuperFun
 * or SuperFunTest folder chosen by SupConfig.isTestApk(). Most other paths are subfolders of that
 * root. The SDK log folder sits directly under the storage root, and the resource path is the
 * internal files directory. Getters return the cached strings, each ending in a separator.
 */
package com.quavatro.sup.common.storage;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.sup.mechanism.config.SupConfig;

import java.io.File;

/**
 * 数据存储
 */
public final class StorageUtils {
    
    /**
     * Static fields initialize in textual order, so ROOT must stay above the fields whose init
     * methods call getCyvozoPath; otherwise they would read null and build paths like nulluser/.
     */
    private final static String ROOT = initCyvozoPath(); 
    
    private final static String APP_DATA_CACHE_ROOT = initCyvozoCachePath();
    
    private final static String defaultCachePath = initCachePath(); // 缓存
    private final static String defaultUserPath = initUserPath(); // 用户信息缓存
    
    private final static String defaultImagePath = initNewImagePath(); // 图片路径
    private final static String defaultPhoneInfoPath = initPhoneinfoPath(); // 缓存手机信息
    /**
     * Not inside ROOT: it resolves to <root>/inkesdk/.
     */
    private final static String defaultSdKLog = initSdklogPath(); // sdkLog日志
    private final static String defaultResourcePath = initResourcePath(); // 缓存资源文件
    private final static String defaultShortVideoPath = initShortVideoPath(); // 缓存短视频文件

    private final static String initCyvozoPath() {
        String dir = SupConfig.isTestApk() ? "SuperFunTest" : "SuperFun";
        return getRootPath() + File.separator + dir + File.separator;
    }

    private final static String initCyvozoCachePath() {
        String dir = SupConfig.isTestApk()  ? "SuperFunTest" : "SuperFun";
        return getAppDataCachePath() + File.separator + dir + File.separator;
    }

    private final static String initUserPath() {
        return getCyvozoPath() + "user" + File.separator;
    }

    private final static String initPhoneinfoPath() {
        return getCyvozoPath() + "phoneinfo" + File.separator;
    }
    
    private final static String initNewImagePath() {
        return getCyvozoPath() + "newImage" + File.separator;
    }

    private final static String initCachePath() {
        return getCyvozoPath() + "cache" + File.separator;
    }

    private final static String initApkPath() {
        return getCyvozoPath() + "apk" + File.separator;
    }

    private final static String initSdklogPath(){
        return getRootPath() + File.separator + "inkesdk" + File.separator;
    }

    private final static String initResourcePath(){
        return GlobalContext.getAppContext().getFilesDir() + File.separator;
    }

    private final static String initShortVideoPath() {
        return getCyvozoPath() + "shortVideo" + File.separator;
    }

    /**
     * 删除sdk日志目录并重新创建所有目录
     */
    public static void clearCache() {
        // Deletes the SDK log tree; createAllFolder then recreates it empty, along with any other
        // missing folder.
        delete(getSdklogPath());
        createAllFolder();
    }

    /**
     * Creates seven folders; the image and resource paths are not among them. initFile ignores
     * mkdirs failures, so a folder may still be missing afterwards.
     */
    public static void createAllFolder() {
        initFile(getCyvozoPath());
        initFile(getCyvozoCachePath());
        initFile(getCachePath());
        initFile(getUserPath());
        initFile(getPhoneinfoPath());
        initFile(getSdklogPath());
        initFile(defaultShortVideoPath);
    }

    static {
        // Runs after every static field above is set, since static initializers run in textual
        // order.
        createAllFolder();
    }

    public static void initFile(final String path) {
        new StringBuilder().append("initFile path:").append(path);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
    
    public static String getRootPath() {
        Context mContext = GlobalContext.getAppContext();
        // Returns null when external storage is unavailable, hence the fallback to internal
        // storage.
        File file = mContext.getExternalFilesDir(null);
        if (file != null) {
            return file.getAbsolutePath();
        } else {
            return mContext.getFilesDir().getAbsolutePath();
        }
    }
    
    /**
     * Returns the path unchanged whether or not the folder could be made.
     */
    private static String getDirWithPath(String path) {
        mkDirIfNotExist(path);
        return path;
    }
    private static boolean mkDirIfNotExist(String filePath) {

        if (!TextUtils.isEmpty(filePath)) {
            File path = new File(filePath);
            if (path.exists()) {
                return true;
            }
            // mkdirs is tried up to five times; false is returned for an empty path or when every
            // attempt failed.
            for (int i = 1; i <= 5; i++) {
                if (path.mkdirs()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 删除文件或目录
     */
    public static boolean delete(File file) {
        // Recursive depth-first delete: child results are ignored, and the returned value is
        // whether the directory itself was removed.
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }

        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory()) {
            return false;
        }

        File[] files = file.listFiles();

        for (File val : files) {
            if (val.isFile()) {
                val.delete();
            } else if (val.isDirectory()) {
                delete(val.getAbsolutePath());
            }
        }

        return file.delete();
    }

    public static boolean delete(String path) {
        // Null or whitespace-only paths return false, and any exception while deleting also yields
        // false.
        if (path == null || path.trim().length() == 0) {
            return false;
        }

        try {
            File file = new File(path);
            return delete(file);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static String getAppDataCachePath() {
        return GlobalContext.getAppContext().getCacheDir().getAbsolutePath();
    }

    private static String getCyvozoCachePath() { // 获取缓存的根目录
        return APP_DATA_CACHE_ROOT;
    }

    public static String getCyvozoPath() { // 获取应用的根目录
        return ROOT;
    }

    public static String getNewImagePath() {
        return defaultImagePath;
    }

    public static String getCachePath() {
        return defaultCachePath;
    }

    public static String getResourcePath() {
        return defaultResourcePath;
    }

    public static String getUserPath() {
        return defaultUserPath;
    }

    public static String getPhoneinfoPath() {
        return defaultPhoneInfoPath;
    }

    public static String getSdklogPath() {
        return defaultSdKLog;
    }

    /**
     * 短视频本地下载的缓存文件夹
     */
    public static String getShortVideoPath() {
        return defaultShortVideoPath;
    }

    public static final String getSVDownloadDir() {
        // Unlike getShortVideoPath, this recreates the folder if it was removed after the class
        // loaded.
        return getDirWithPath(getShortVideoPath());
    }
}
