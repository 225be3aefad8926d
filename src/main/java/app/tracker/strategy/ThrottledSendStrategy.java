package app.tracker.strategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.tracker.IKTracker;
import app.tracker.TrackerConfig;
import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * Batched sending at a bounded rate: a store is sent as soon as its new events reach the config's
 * batch size, otherwise the config's upload interval (in seconds) after an event was stored; one
 * flush waits at a time.
 * Switching sending on sends what the stores hold.
 */
public class ThrottledSendStrategy extends UnrealTimeSendStrategy {

    public ScheduledFuture<?> pending;

    public ThrottledSendStrategy(ScheduledExecutorService executor) {
        super(executor);
    }

    @Override
    public void onStored(TrackerPriority priority) {
        int waiting = IKTracker.getInstance().getStorage().getStorage(priority).getActiveNormalStore().size();
        TrackerConfig config = IKTracker.getInstance().getConfig();
        // Example: with batch size 50 and interval 30, the 50th waiting event flushes at once and
        // the 49th waits 30 s.
        scheduleFlush(waiting >= config.getMaxBatchSize() ? 0 : config.getUploadInterval());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            scheduleFlush(0);
        }
    }

    /**
     * A sooner flush replaces a later one that still waits; a later one is dropped.
     */
    public synchronized void scheduleFlush(long delaySeconds) {
        if (pending != null && !pending.isDone()) {
            // getDelay rounds down to whole seconds, and a waiting flush due as soon or sooner is
            // kept.
            if (pending.getDelay(TimeUnit.SECONDS) <= delaySeconds) {
                return;
            }
            // cancel(false) lets a flush that has already started run to its end.
            pending.cancel(false);
        }
        pending = executor.schedule(this::sendStored, delaySeconds, TimeUnit.SECONDS);
    }
}
