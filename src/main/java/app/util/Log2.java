package app.util;

import app.config.AppEnv;

public final class Log2 {

    /**
     * proxy is never read; every method goes through AppEnv's logger.
     */
    private static Logger proxy = Logger.NOP;

    /**
     * Each level goes to the same level of the connection config's logger; verbose, which the
     * logger lacks, goes to debug.
     */
    public static void debug(String tag, String msg) {
        AppEnv.getInstance().getLogger().debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppEnv.getInstance().getLogger().info(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        AppEnv.getInstance().getLogger().error(tag, msg, e);
    }

    public static void warn(String tag, String msg) {
        AppEnv.getInstance().getLogger().warn(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        AppEnv.getInstance().getLogger().debug(tag, msg);
    }
}
