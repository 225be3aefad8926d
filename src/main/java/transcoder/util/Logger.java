/*
 * Holds a tag per instance and a single static level shared by every instance. Each convenience
 * method funnels into log with its fixed level constant. log only evaluates isLoggable and
 * discards the result.
 */
package transcoder.util;

public class Logger {

    public static final int LEVEL_VERBOSE = 0;

    public static final int LEVEL_DEBUG = 1;

    public static final int LEVEL_INFO = 2;

    public static final int LEVEL_WARNING = 3;

    public static int sLevel;

    public String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void verbose(String message) {
        verbose(message,null);
    }

    public void verbose(String message, Throwable e) {
        log(LEVEL_VERBOSE, message, e);
    }

    public void debug(String message) {
        debug(message,null);
    }

    public void debug(String message, Throwable e) {
        log(LEVEL_DEBUG, message, e);
    }

    public void info(String message) {
        info(message,null);
    }

    public void info(String message,Throwable e){
        log(LEVEL_INFO,message,e);
    }


    public void warn(String message,Throwable e){
        log(LEVEL_WARNING,message,e);
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }


    // 只判断级别，不做实际输出
    public final void log(int level,String message,Throwable e){
        isLoggable(level);
    }


    /**
     * True when the shared level is at or below the requested one: with sLevel 2, debug (1) is
     * false and warn (3) is true. sLevel starts at 0, so every level passes until setLogLevel is
     * called.
     */
    public final boolean isLoggable(int level){
        return sLevel <= level;
    }

}
