package connconfig;

import app.log2.IKLog;
import app.util.Logger;

/**
 * The long connection's logger: each line goes to IKLog at its own level, as text (not a format).
 */
public class ConnLogger implements Logger {

    @Override
    public void debug(String tag, String msg) {
        // Passing the message as the argument of "%s" keeps a percent sign in it from being read
        // as a format.
        IKLog.debug(tag, "%s", msg);
    }

    @Override
    public void info(String tag, String msg) {
        IKLog.info(tag, "%s", msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        // The throwable is added as its toString after a colon, so its stack trace is not logged.
        IKLog.error(tag, "%s", throwable == null ? msg : msg + ": " + throwable);
    }

    @Override
    public void warn(String tag, String msg) {
        IKLog.warn(tag, "%s", msg);
    }
}
