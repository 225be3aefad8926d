/*
 * Forwards environment log messages to IKLog: logDebugFormat logs at error level, and the untagged
 * methods use the fixed tag IKEnv.
 */
package app.env;

import app.log2.IKLog;

/**
 * 日志输出
 */
public class IkLog {
    public static void logDebugFormat(String tag, String message) {
        IKLog.error(tag, message);
    }

    public static void logWarning(String tag, String message) {
        IKLog.warn(tag, message);
    }

    public static void logDebug(String message) {
        IKLog.debug("IKEnv", message);
    }

    public static  void logInfo(String message) {
        IKLog.info("IKEnv", message);
    }

}
