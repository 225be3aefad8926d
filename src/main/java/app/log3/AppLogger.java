/*
 * Thin wrapper over Mars xlog. Each level method hands its pattern and arguments to logFormatted,
 * which expands the placeholders with PlaceholderFormatter. printLog then routes the finished text
 * to the matching Log call by a numeric priority.
 */
package app.log3;

import com.tencent.mars.xlog.Log;

import utils.PlaceholderFormatter;

/**
 * 自定义
 * Xlog 日志模块
 * 支持模式：verbose debug info warn error 占位符参数
 */
public class AppLogger {

    // priority: -1 verbose, 0 debug, 1 info, 2 warn, 3 error
    public static void printLog(String tag, int priority, String msg) {
        // A priority outside -1 to 3 matches no case, so the message is dropped without any error.
        switch (priority) {
            case -1:
                Log.v(tag, msg);
                break;
            case 0:
                Log.d(tag, msg);
                break;
            case 1:
                Log.i(tag, msg);
                break;
            case 2:
                Log.w(tag, msg);
                break;
            case 3:
                Log.e(tag, msg);
                break;
        }
    }

    /**
     * For example, verbose("T", p, a) passes level -1, which printLog sends to Log.v.
     */
    public static void verbose(String tag, String pattern, Object... params) {
        logFormatted(tag, -1, pattern, params);
    }

    public static void debug(String tag, String pattern, Object... params) {
        logFormatted(tag, 0, pattern, params);
    }

    public static void info(String tag, String pattern, Object... params) {
        logFormatted(tag, 1, pattern, params);
    }

    public static void warn(String tag, String pattern, Object... params) {
        logFormatted(tag, 2, pattern, params);
    }

    public static void error(String tag, String pattern, Object... params) {
        logFormatted(tag, 3, pattern, params);
    }

    // 将占位符参数转为完整的 log 文本后调用 printLog
    public static void logFormatted(String tag, int level, String pattern, Object... params) {
        // Formatting runs on every call, even when printLog then drops the text for an unknown
        // level.
        String log = PlaceholderFormatter.format(pattern, params);
        printLog(tag, level, log);
    }
}
