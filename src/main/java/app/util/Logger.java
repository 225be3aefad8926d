/*
 * A four-level logging interface taking a tag and message, where error also takes a throwable. NOP
 * is one shared instance whose methods all discard their input.
 */
package app.util;

/**
 * Logger Interface.
 */
public interface Logger {

    void debug(String tag, String msg);
    void info(String tag, String msg);
    void error(String tag, String msg, Throwable throwable);
    void warn(String tag, String msg);

    Logger NOP = new NoOpLogger();

    class NoOpLogger implements Logger {

        @Override public void debug(String tag, String msg) {}

        @Override public void info(String tag, String msg) {}

        @Override public void error(String tag, String msg, Throwable throwable) {}

        @Override public void warn(String tag, String msg) {}
    }
}
