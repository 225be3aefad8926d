/*
 * Runs background work on one shared single-thread executor, so queued tasks execute one at a time
 * in submission order, and lazily creates a Handler bound to the main looper.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
  public static Handler mainHandler;
  public static Object handlerLock = new Object();


  public static final void execute(SafeTask task) {
    if (executor != null) {
      executor.execute(task);
    }
  }

  public static Handler getMainHandler() {
    if (mainHandler == null) {
      // Creation is checked again under handlerLock so that concurrent first callers build only
      // one Handler.
      synchronized (handlerLock) {
        if (mainHandler == null) {
          mainHandler = new Handler(Looper.getMainLooper());
        }
      }
    }
    return mainHandler;
  }

  public static abstract class SafeTask implements Runnable {
    @Override
    public final void run() {
      // Any Throwable from renaming or doWork goes to onError, and an exception thrown by onError
      // is swallowed, so the executor thread keeps running.
      try {

        if (!TextUtils.isEmpty(getThreadName())) {
          Thread thread = Thread.currentThread();
          thread.setName(getThreadName());
        }
        doWork();
      } catch (Throwable throwable) {
        try {
          onError(throwable);
        } catch (Throwable ignore) {

        }
        DebugLog.debug("", throwable.getMessage());
      }
    }

    public String getThreadName() {
      return "";
    }

    public void onError(Throwable err) {

    }

    public abstract void doWork() throws Throwable;
  }
}
