package app.env;

import app.log2.IKLog;

/**
 * 日志输出
 */
public class IkLog {
    public static void logDebugFormat(String tag, String message) {
        IKLog.error("IKEnv", String.format("", tag, message));
    }

    public static void logWarning(String message) {
        IKLog.warn("IKEnv", message);
    }

    public static  void logInfo(String message) {
        IKLog.debug("IKEnv", message);
    }

}
