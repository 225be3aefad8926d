/*
 * Static wrappers that forward an open, failure or text notification to a Channel2.Listener2,
 * doing nothing when the listener is null so callers need no null check.
 */
package app.channel2;

/**
 * Null-safe helpers for notifying a {@link Channel2.Listener2}.
 */
public final class CallbackNotifier {
    public static <T> void notifyText(Channel2.Listener2 listener2, long j, String str) {
        if (listener2 != null) {
            listener2.onText(j, str);
        }
    }

    public static <T> void notifyFailure(Channel2.Listener2 listener2, long j, Exception exc) {
        if (listener2 != null) {
            listener2.onFailure(j, exc);
        }
    }

    public static <T> void notifyOpen(Channel2.Listener2 listener2, long j) {
        if (listener2 != null) {
            listener2.onOpen(j);
        }
    }
}
