package app.logger;

import app.log2.IKLog;

/**
 * The TCP ping's logger (RadarContext.probeHelper; app.tcpping.TcpPingLogger writes through IKLog).
 * d and e are the connection-state logger's one-line debug and error lines.
 */
public interface Logger2 {

    void info(String msg);

    void warn(String msg);

    void warn(String tag, String msg);

    void debug(String tag, String msg);

    void error(String tag, String msg, Throwable e);

    /**
     * d and e always use the TcpPing tag, whatever tag an implementation would give debug and
     * error.
     */
    default void d(String msg) {
        debug("TcpPing", msg);
    }

    default void e(String msg) {
        // No throwable is passed, so DEFAULT's error line ends without the exp suffix.
        error("TcpPing", msg, null);
    }

    /** Used when the context names no logger: IKLog under the TcpPing tag. */
    Logger2 DEFAULT = new Logger2() {
        @Override
        public void info(String msg) {
            IKLog.info("TcpPing", msg);
        }

        @Override
        public void warn(String msg) {
            IKLog.warn("TcpPing", msg);
        }

        @Override
        public void warn(String tag, String msg) {
            IKLog.warn(tag, msg);
        }

        @Override
        public void debug(String tag, String msg) {
            IKLog.debug(tag, msg);
        }

        @Override
        public void error(String tag, String msg, Throwable e) {
            // A null throwable adds nothing; otherwise its toString follows " ===> exp = ".
            IKLog.error(tag, msg + (e == null ? "" : " ===> exp = " + e));
        }
    };
}
