/*
 * Writes tagged messages to IKLog under the AppPushLog tag, e.g. log("net", "ok") logs "[net] ok".
 */
package app.log;

import app.log2.IKLog;

public class Logger {
    /**
     * 是否打印日志的标志位
     */
    public static boolean enabled = false;

    public static void log(String tag, String message) {
        IKLog.info("AppPushLog", String.format("[%s] %s", tag, message));
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
