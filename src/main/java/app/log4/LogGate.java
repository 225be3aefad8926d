package app.log4;

import android.util.Log;

public final class LogGate {
    // Only queries the tag's log level; the message is not written anywhere.
    public static void verboseEnabled(String tag, String message) {
        // The result of the level check is discarded, so this call has no effect on the caller.
        Log.isLoggable(tag, Log.VERBOSE);
    }

    public static void debugEnabled(String tag, String message) {
        // The tag is checked against WARN, not DEBUG; the result is discarded and the message is
        // never used.
        Log.isLoggable(tag, Log.WARN);
    }
}
