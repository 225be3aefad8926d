/*
 * Holds recorded Long values in a TreeSet in reverse order, so the largest value comes first. Each
 * record call schedules its own removal after ttl on the supplied executor. Every access,
 * including the removal that runs on the executor thread, is synchronized on this instance.
 */
package app.expiry;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import com.quavatro.cyvozo.base.utils.common.func.Optional;

/**
 * Keeps recorded timestamps, newest first, and drops each one after the configured time.
 */
public class ExpiringTimestampSet implements TimestampSource {
    public final ScheduledExecutorService executor;
    /**
     * Reverse ordering makes first() the largest value rather than the most recent insertion. For
     * example, after recording 9 and then 5, latest() still returns 9.
     */
    public final SortedSet<Long> timestamps = new TreeSet(Collections.reverseOrder());
    public final long ttl;
    public final TimeUnit unit;

    public ExpiringTimestampSet(long j, TimeUnit timeUnit, ScheduledExecutorService scheduledExecutorService) {
        this.ttl = j;
        this.unit = timeUnit;
        this.executor = scheduledExecutorService;
    }

    @Override
    public synchronized Optional<Long> latest() {
        if (this.timestamps.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(this.timestamps.first());
    }

    @Override
    public synchronized void record(final Long l) {
        this.timestamps.add(l);
        this.executor.schedule(new Runnable() {

            public void run() {
                ExpiringTimestampSet.this.expire(l);
            }
        }, this.ttl, this.unit);
    }

    private void expire(Long l) {
        removeTimestamp(l);
    }

    public final synchronized void removeTimestamp(Long l) {
        this.timestamps.remove(l);
    }

    @Override
    public synchronized boolean contains(Long l) {
        return this.timestamps.contains(l);
    }
}
