/*
 * Runs a Runnable on the Android main thread. It runs the task directly when already on that
 * thread and otherwise posts it to a lazily created Handler.
 */
package app.util2;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    public static Handler mainHandler;

    public static void post(Runnable runnable) {
        // The lock makes the Handler get created only once, even when several threads post for the
        // first time together.
        synchronized (MainThreadPoster.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());

            }
        }
        // On the main thread the runnable finishes before post returns.
        if (isMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
