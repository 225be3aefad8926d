/*
 * Logger2 implementation that sends every message to IKLog under one tag, TcpPingConnectionLog,
 * and joins two-part messages as "first: second".
 */
package app.tcpping;

import app.log2.IKLog;
import app.logger.Logger2;

public class TcpPingLogger implements Logger2 {

    /**
     * Not an override; despite its name it logs at info level, whereas debug uses IKLog.debug.
     */
    public void debugLog(String log1, String log2) {
        String msg = String.format("%s: %s", log1, log2);
        IKLog.info("TcpPingConnectionLog", msg);
    }

    @Override
    public void info(String log1) {
        IKLog.info("TcpPingConnectionLog", log1);
    }

    @Override
    public void warn(String log1) {
        IKLog.warn("TcpPingConnectionLog", log1);
    }

    @Override
    public void warn(String log1, String log2) {
        IKLog.warn("TcpPingConnectionLog", String.format("%s: %s", log1, log2));
    }

    @Override
    public void debug(String log1, String log2) {
        IKLog.debug("TcpPingConnectionLog", String.format("%s: %s", log1, log2));
    }

    @Override
    public void error(String log1, String log2, Throwable e) {
        // The throwable is formatted through its toString, for example "a: b ===> exp =
        // java.io.IOException: x", so no stack trace is logged.
        IKLog.error("TcpPingConnectionLog", String.format("%s: %s ===> exp = %s", log1, log2, e));
    }
}
