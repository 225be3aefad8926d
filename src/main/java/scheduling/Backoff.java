/*
 * Throttles a callback with a growing cool-down. runThrottled runs it at once when at least the
 * current delay has passed since the last run, and otherwise schedules one deferred retry. Each
 * immediate run raises the delay, and reset returns it to the start and cancels the pending retry.
 */
package scheduling;

import app.util.CoreUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Backoff {

    public final int initialDelay;
    public final float multiplier;
    public final int maxDelay;
    /**
     * Zero or less means not started, and getDelay and increaseDelay then use initialDelay.
     */
    public int currentDelay = -1;
    public volatile long lastRunTime;
    public volatile ScheduledFuture<?> pendingFuture;

    public Backoff(int initialDelay, float multiplier, int maxDelay) {
        this.initialDelay = initialDelay;
        this.multiplier = multiplier;
        this.maxDelay = maxDelay;
    }

    public synchronized void cancel() {
        CoreUtils.cancelQuietly(pendingFuture);
    }

    public synchronized void increaseDelay() {
        if (currentDelay <= 0) {
            currentDelay = initialDelay;
        } else {
            // For example, initial 1000, multiplier 2 and max 8000 give delays of 1000, 2000,
            // 4000, 8000 and 8000, since getDelay sets 1000 before the first run.
            currentDelay = Math.min((int) (currentDelay * multiplier), maxDelay);
        }
    }

    public synchronized int getDelay() {
        if (currentDelay <= 0) {
            currentDelay = initialDelay;
        }
        return currentDelay;
    }

    public synchronized void reset() {
        this.currentDelay = -1;
        cancel();
    }


    public void runThrottled(ScheduledExecutorService executor, Runnable callback) {
        // lastRunTime starts at 0, so the first call runs at once unless the clock reads below the
        // delay.
        long elapsed = CoreUtils.elapsedRealtime() - lastRunTime;

        if (elapsed >= getDelay()) {
            // 立即执行
            lastRunTime = CoreUtils.elapsedRealtime();
            // In this branch the callback runs on the caller's thread; deferred runs happen on the
            // executor.
            callback.run();
            increaseDelay(); // 调用后增加延迟
        } else {
            // 在冷却期，延迟执行
            long delayForRun = getDelay() - elapsed;
            synchronized (this) {
                // Calls during the cool-down collapse into one pending retry. A cancelled future
                // counts as done, so scheduling resumes after cancel.
                if (pendingFuture == null || pendingFuture.isDone()) {
                    pendingFuture = executor.schedule(
                            () -> runDelayed(executor, callback),
                            delayForRun, TimeUnit.MILLISECONDS
                    );
                }
            }
        }
    }


    private void runDelayed(ScheduledExecutorService executor, Runnable callback) {
        // This run's own future is not done while it runs: cleared first, so that a run that fires
        // a little early by the clock schedules the rest instead of being dropped.
        synchronized (this) {
            pendingFuture = null;
        }
        // 再次尝试执行
        runThrottled(executor,callback);
    }
}
