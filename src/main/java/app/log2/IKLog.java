/*
 * Static logging facade over the Mars xlog library. init stores the config and optional listener
 * once, then calls prepare, which loads two native libraries, resolves the default tag, log
 * directory, mmap directory and file prefix (writing defaults back into the config), trims old log
 * files and opens xlog. openXlog sets enabled, and every level method checks it: when enabled, the
 * message goes to AppLogger with listener callbacks before and after; otherwise it never reaches
 * AppLogger or the listener. All state is static and shared by every caller.
 */
package app.log2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;

import app.log3.AppLogger;
import logconfig.LogConfig;
import logconfig.NativeConfig;
import logging.SafeLogImp;
import utils.FileUtils;
import utils.PlaceholderFormatter;

public class IKLog {

    /**
     * Non-null once init has run; this makes later init calls return early, and getCallerTag reads
     * consoleEnabled from it.
     */
    public static LogConfig config;
    public static LogListener listener;
    /**
     * Set true only at the end of openXlog, after the first write succeeds; it gates every level
     * method and flush.
     */
    public static boolean enabled;
    // log文件所在目录
    public static String logDir;
    // mmap文件目录
    public static String recordDir;
    // 默认tag
    public static String defaultTag = "a";
    // 日志文件前缀
    public static String namePrefix = "a";

    /**
     * 日志初始化配置
     *
     * @param context  待初始化的context
     * @param config   log 配置
     * @param listener 日志监听
     * @throws IllegalArgumentException 如果参数为空, 抛出该异常
     */
    public static void init(@NonNull Context context,
                            @NonNull LogConfig config,
                            @Nullable LogListener listener)
            throws IllegalStateException, IllegalArgumentException {
        // A repeat init keeps the first config and listener and ignores the new arguments, null
        // ones included.
        if (IKLog.config != null) {
            error("IKLog", "IKLog has been initialized already!");
            return;
        }
        if (null == context || null == config) {
            throw new IllegalArgumentException("Context or config can not be null!");
        }
        // The config must be stored before prepare, because openXlog reads the tag from
        // IKLog.config rather than from its parameter.
        IKLog.config = config;
        IKLog.listener = listener;
        prepare(context, config);
    }

    /**
     * log组件准备
     *
     * @param context 上下文
     * @param config  自定config配置;
     */
    public static void prepare(@NonNull Context context, @NonNull LogConfig config) {
        //init ik library
        try {
            // If either native library fails to load, prepare returns here, so openXlog never runs
            // and enabled stays false.
            System.loadLibrary(NativeConfig.LIBRARY_NAMES[0]);
        } catch (Throwable tr) {
            // 加载失败时仅格式化错误信息
            getCallerTag();
            String.format("IKLog Init Failed: load %s failed!  %s",
                    NativeConfig.LIBRARY_NAMES[0], tr);
            return;
        }
        try {
            System.loadLibrary(NativeConfig.LIBRARY_NAMES[1]);
        } catch (Throwable tr) {
            getCallerTag();
            String.format("IKLog Init Failed: load %s failed!  %s",
                    NativeConfig.LIBRARY_NAMES[1], tr);
            return;
        }

        // These four blocks work the same way: a non-empty config value overrides the static
        // default, and an empty one is replaced by the default, so afterwards config and statics
        // agree. For example, an empty nameSuffix gives logDir = filesDir + "/iklogger", which is
        // written back into the config and later read by cleanOldLogs.
        if (!TextUtils.isEmpty(config.fileName)) {
            defaultTag = config.fileName;
        } else {
            config.fileName = defaultTag;
        }
        //compute log path
        // 设置log文件所在目录
        if (!TextUtils.isEmpty(config.nameSuffix)) {
            logDir = config.nameSuffix;
        } else {
            logDir = context.getFilesDir() + "/iklogger";
            config.nameSuffix = logDir;
        }
        // 设置mmap文件目录
        if (!TextUtils.isEmpty(config.processName)) {
            recordDir = config.processName;
        } else {
            recordDir = context.getFilesDir() + "/recorder_log";
            config.processName = recordDir;
        }

        // 设置日志文件前缀
        if (!TextUtils.isEmpty(config.dirPath)) {
            namePrefix = config.dirPath;
        } else {
            config.dirPath = namePrefix;
        }
        // Runs after the directory defaults are resolved, since it reads config.nameSuffix, and
        // before xlog is opened.
        cleanOldLogs(config);
        //open xlog
        openXlog(config);
    }

    /**
     * 清理旧的缓存日志
     */
    public static void cleanOldLogs(@NonNull LogConfig config) {
        // Deletes files oldest first and re-measures the directory after each deletion, until its
        // size drops strictly below config.maxFileSize; nothing is deleted unless the size starts
        // above that limit. Example: with a 10 MB limit and 14 MB of files sized 3, 2, 5 and 4 MB
        // from oldest, removing the first leaves 11 MB, removing the second leaves 9 MB, and the
        // loop stops.
        String logPath = config.nameSuffix;
        if (!TextUtils.isEmpty(logPath)) {
            File logDir = new File(logPath);
            if (FileUtils.dirSize(logDir) > config.maxFileSize) {
                if (logDir.isDirectory()) {
                    File[] files = logDir.listFiles();
                    // Sorts ascending by last-modified time, so index 0 is the oldest file.
                    Arrays.sort(files, new FileModifiedComparator());
                    int total = files.length;

                    if (total > 0) {
                        for (int i = 0; i < total; i++) {
                            FileUtils.deleteIfExists(files[i].getAbsolutePath());
                            if (FileUtils.dirSize(logDir) < config.maxFileSize) {
                                break;
                            }
                        }
                    }
                }
            } else {
                getCallerTag();
            }
        }
    }

    /**
     * 按最后修改时间排序日志文件的比较器
     */
    public static class FileModifiedComparator implements Comparator<File> {

        @Override
        public boolean equals(Object o) {
            return true;
        }

        /**
         * Returns only the sign of the difference instead of casting the long difference to int,
         * which could truncate and flip the order for large gaps; equal timestamps give 0.
         */
        @Override
        public int compare(File file1, File file2) {
            long diff = file1.lastModified() - file2.lastModified();
            if (diff > 0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * 打开xlog文件
     *
     * @param config log配置
     */
    public static void openXlog(@NonNull LogConfig config) {
        // Uses the statics resolved in prepare, so it must run after prepare. A failure to open is
        // only printed; the SafeLogImp wrapper is still installed below, and console output
        // follows config.compressEnabled.
        try {
            Xlog.open(false, config.level, 0,
                    recordDir, logDir, namePrefix, IKLog.config.tag);
            Xlog.setConsoleLogOpen(config.compressEnabled);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        Log.setLogImp(new SafeLogImp(new Xlog()));
        // Only Error is caught here; if this first write throws one, enabled stays false and later
        // calls never reach AppLogger.
        try {
            Log.i(defaultTag, "-- " + defaultTag + " Logger Recorder Init --");
            enabled = true;
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取被调用的tag标签
     */
    public static String getCallerTag() {
        // Without a config, or with console output disabled, the plain default tag is returned and
        // no stack trace is captured.
        if (null == config) {
            return defaultTag;
        }
        if (!config.consoleEnabled) {
            return defaultTag;
        }
        StackTraceElement[] list = new Throwable().getStackTrace();
        // Index 0 is getCallerTag itself, so this names the class five frames above it. The result
        // therefore depends on the exact call depth: adding or removing a wrapper layer shifts
        // which class appears. With defaultTag "a", the result looks like "a:SomeClass".
        int index = 5;
        if (list.length > index) {
            StackTraceElement target = list[index];
            return defaultTag + ":" + getSimpleClassName(target);
        }

        return defaultTag;
    }

    /**
     * 获取去除匿名类后缀的简单类名
     */
    public static String getSimpleClassName(StackTraceElement target) {
        // Removes matches of the anonymous-suffix pattern, then keeps the text after the last dot:
        // "com.example.Foo" gives "Foo". A name with no dot is kept whole, because lastIndexOf
        // returns -1 and substring then starts at 0.
        String className = target.getClassName();
        final Matcher m = NativeConfig.ANONYMOUS_SUFFIX.matcher(className);

        if (m.find()) {
            className = m.replaceAll("");
        }
        final String simpleClassName = className.substring(className.lastIndexOf('.') + 1);

        // Android before API 24 limits log tags to 23 characters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && simpleClassName.length() > 23) {
            // 低于 Android N 时截断为 23 个字符
            return simpleClassName.substring(0, 23);
        }
        return simpleClassName;
    }

    public static void debugAutoTag(String format, Object... object) {
        debug(getCallerTag(), format, object);
    }

    public static void verboseAutoTag(String format, Object... object) {
        verbose(getCallerTag(), format, object);
    }

    public static void infoAutoTag(String format, Object... object) {
        info(getCallerTag(), format, object);
    }

    public static void warnAutoTag(String format, Object... object) {
        warn(getCallerTag(), format, object);
    }

    /**
     * Repeats the body of error instead of calling it.
     */
    public static void errorAutoTag(String format, Object... object) {
        if (enabled) {
            if (null != listener) {
                listener.beforeLog(Log.LEVEL_ERROR, format, object);
            }
            AppLogger.error(getCallerTag(), format, object);
            if (null != listener) {
                listener.afterLog(Log.LEVEL_ERROR, format, object);
            }
        } else {
            PlaceholderFormatter.format(format, object);
        }
    }

    /**
     * The listener receives the level constant with the raw format and arguments, not the
     * formatted text. It is null-checked on each use because init accepts a null listener. Every
     * level method below follows this same flow.
     */
    public static void debug(String tag, String format, Object... object) {
        if (enabled) {
            if (null != listener) {
                listener.beforeLog(Log.LEVEL_DEBUG, format, object);
            }
            AppLogger.debug(tag, format, object);
            if (null != listener) {
                listener.afterLog(Log.LEVEL_DEBUG, format, object);
            }
        } else {
            PlaceholderFormatter.format(format, object);
        }
    }

    public static void verbose(String tag, String format, Object... object) {
        if (enabled) {
            if (null != listener) {
                listener.beforeLog(Log.LEVEL_VERBOSE, format, object);
            }
            AppLogger.verbose(tag, format, object);
            if (null != listener) {
                listener.afterLog(Log.LEVEL_VERBOSE, format, object);
            }
        } else {
            PlaceholderFormatter.format(format, object);
        }
    }

    public static void info(String tag, String format, Object... object) {
        if (enabled) {
            if (null != listener) {
                listener.beforeLog(Log.LEVEL_INFO, format, object);
            }
            AppLogger.info(tag, format, object);
            if (null != listener) {
                listener.afterLog(Log.LEVEL_INFO, format, object);
            }
        } else {
            PlaceholderFormatter.format(format, object);
        }
    }

    public static void warn(String tag, String format, Object... object) {
        if (enabled) {
            if (null != listener) {
                listener.beforeLog(Log.LEVEL_WARNING, format, object);
            }
            AppLogger.warn(tag, format, object);
            if (null != listener) {
                listener.afterLog(Log.LEVEL_WARNING, format, object);
            }
        } else {
            PlaceholderFormatter.format(format, object);
        }
    }

    public static void error(String tag, String format, Object... object) {
        if (enabled) {
            if (null != listener) {
                listener.beforeLog(Log.LEVEL_ERROR, format, object);
            }
            AppLogger.error(tag, format, object);
            if (null != listener) {
                listener.afterLog(Log.LEVEL_ERROR, format, object);
            }
        } else {
            PlaceholderFormatter.format(format, object);
        }
    }

    public static void logException(Throwable tr, String format, Object... object) {
        final String tag = getCallerTag();
        PlaceholderFormatter.format(format, object);
    }

    /**
     * Does nothing until openXlog has enabled logging.
     */
    public static void flush() {
        if (enabled) {
            Log.appenderFlush(true);
        }
    }

    public static LogConfig getConfig() {
        return config;
    }

    /**
     * Both callbacks run synchronously on the logging thread, around the AppLogger write, and only
     * while enabled is true.
     */
    public interface LogListener {

        void beforeLog(int level, String format, Object... objects);

        void afterLog(int level, String format, Object... objects);
    }

}
