// Stand-in for Tencent Mars xlog's com.tencent.mars.xlog.Log (its native appender can't be had
// here): the static front that hands each line to the installed LogImp, which decides by level
// whether and where it is written.
package com.tencent.mars.xlog;

import android.os.Looper;
import android.os.Process;

public class Log {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    public static final int LEVEL_NONE = 6;

    /**
     * Lines are dropped in this stub until setLogImp runs, unlike Mars, whose Log starts with a
     * built-in imp that writes to logcat.
     */
    private static volatile LogImp logImp;

    public interface LogImp {
        void logV(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logI(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logD(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logW(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logE(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logF(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        int getLogLevel();

        void appenderClose();

        void appenderFlush(boolean isSync);
    }

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static LogImp getImpl() {
        return logImp;
    }

    private static boolean wants(LogImp imp, int level) {
        return imp != null && imp.getLogLevel() <= level;
    }

    private static long mainThreadId() {
        Looper main = Looper.getMainLooper();
        return main != null ? main.getThread().getId() : 0;
    }

    public static void v(String tag, String msg) {
        LogImp imp = logImp;
        if (wants(imp, LEVEL_VERBOSE)) {
            imp.logV(tag, "", "", 0, Process.myPid(), Thread.currentThread().getId(), mainThreadId(), msg);
        }
    }

    public static void d(String tag, String msg) {
        LogImp imp = logImp;
        if (wants(imp, LEVEL_DEBUG)) {
            imp.logD(tag, "", "", 0, Process.myPid(), Thread.currentThread().getId(), mainThreadId(), msg);
        }
    }

    public static void i(String tag, String msg) {
        LogImp imp = logImp;
        if (wants(imp, LEVEL_INFO)) {
            imp.logI(tag, "", "", 0, Process.myPid(), Thread.currentThread().getId(), mainThreadId(), msg);
        }
    }

    public static void w(String tag, String msg) {
        LogImp imp = logImp;
        if (wants(imp, LEVEL_WARNING)) {
            imp.logW(tag, "", "", 0, Process.myPid(), Thread.currentThread().getId(), mainThreadId(), msg);
        }
    }

    public static void e(String tag, String msg) {
        LogImp imp = logImp;
        if (wants(imp, LEVEL_ERROR)) {
            imp.logE(tag, "", "", 0, Process.myPid(), Thread.currentThread().getId(), mainThreadId(), msg);
        }
    }

    public static void appenderFlush(boolean isSync) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderFlush(isSync);
        }
    }
}
