package common;

import app.log2.IKLog;

/**
 * The automatic app events' log lines, under one tag, written through IKLog.
 */
public final class Logger {
    public static final String TAG = "AutoTracker";

    private Logger() {
    }

    /**
     * notice and info both write at info level.
     */
    public static void notice(String msg) {
        IKLog.info(TAG, msg);
    }

    public static void info(String msg) {
        IKLog.info(TAG, msg);
    }

    public static void warn(String msg) {
        IKLog.warn(TAG, msg);
    }
}
