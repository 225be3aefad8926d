/*
 * Debounces tasks on an executor: each schedule call cancels a still-pending task and starts the
 * new one after the fixed delay, so only the last of a quick burst runs.
 */
package scheduling;

import app.util.CoreUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTask {
    public final ScheduledExecutorService executor;
    public final long delay;
    public final TimeUnit unit;

    public ScheduledFuture<?> pendingFuture;

    public DelayedTask(ScheduledExecutorService executor, long delay, TimeUnit unit) {
        this.executor = executor;
        this.delay = delay;
        this.unit = unit;
    }

    public DelayedTask(ScheduledExecutorService executor, int delay, TimeUnit unit) {
        this.executor = executor;
        this.delay = delay;
        this.unit = unit;
    }

    /**
     * For example, delay 2 with TimeUnit.SECONDS gives 2000.
     */
    public long getDelayMillis() {
        return unit.toMillis(delay);
    }

    /**
     * Cancelling leaves pendingFuture set, and schedule then simply replaces it.
     */
    public synchronized void cancel() {
        CoreUtils.cancelQuietly(pendingFuture);
    }

    public synchronized void schedule(Runnable task) {
        if (pendingFuture != null && !pendingFuture.isDone()) {
            CoreUtils.cancelQuietly(pendingFuture);
        }
        pendingFuture = executor.schedule(task, delay, unit);
    }
}
