package app.log2;

/**
 * The HTTP layer's log lines, without a tag of their own, written through IKLog.
 */
public final class NetworkLogger {
    /**
     * All four levels share this tag, so the HTTP lines can be filtered together.
     */
    public static final String TAG = "IKNetwork";

    private NetworkLogger() {
    }

    public static void log(String msg) {
        IKLog.debug(TAG, msg);
    }

    public static void info(String msg) {
        IKLog.info(TAG, msg);
    }

    public static void warn(String msg) {
        IKLog.warn(TAG, msg);
    }

    public static void error(String msg) {
        IKLog.error(TAG, msg);
    }
}
