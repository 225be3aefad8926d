/*
 * Throttles repeated events by type. shouldThrottle remembers when each type was last let through,
 * keyed by the string's hash code, and throttles any call made within timeoutMillis of that time.
 * Expired entries are swept by evictExpired, which runs at most once per cleanupIntervalMillis and
 * only on the throttled path. The timeout is static and shared by every instance.
 */
package app.permission.cache;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BlockList {
    // Keyed by the hash code of the checked string
    public final Map<Long, Long> timestamps = new ConcurrentHashMap<>();
    /**
     * Starts at construction, so the first sweep can happen only a full interval later.
     */
    public long lastCleanupTime = SystemClock.elapsedRealtime();
    /**
     * Default 30 seconds; setTimeout takes seconds and stores milliseconds.
     */
    public static long timeoutMillis = 30_000L;
    public static long cleanupIntervalMillis = 10 * 60_000L;

    public static void setTimeout(long timeout) {
        if (timeout > 0) {
            // For example, setTimeout(5) stores 5000; zero or negative values leave the current
            // timeout unchanged.
            timeoutMillis = 1000L * timeout;
        }
    }

    public final synchronized void evictExpired() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastCleanupTime < cleanupIntervalMillis) {
            return;
        }

        lastCleanupTime = now;
        Set<Long> keys = timestamps.keySet();
        Set<Long> expiredKeys = new HashSet<>();
        for (Long k : keys) {
            Long timestamp = timestamps.get(k);
            // A missing entry counts as time 0, so it is expired once uptime exceeds the timeout.
            timestamp = timestamp == null ? 0 : timestamp;
            if (now - timestamp > timeoutMillis) {
                expiredKeys.add(k);
            }
        }

        for (Long k : expiredKeys) {
            if (k != null) {
                timestamps.remove(k);
            }
        }
    }

    public boolean shouldThrottle(String type) {
        long now = SystemClock.elapsedRealtime();
        // Strings with equal hash codes share one slot and throttle each other.
        long key = type.hashCode();
        Long timestamp = timestamps.get(key);
        // Example: a type let through at now=100000 and checked again at 120000 gives 20000 ≤
        // 30000, so it is throttled; at 131000 it gives 31000, so it passes and is restamped.
        timestamp = timestamp == null ? 0 : timestamp;
        if (now - timestamp > timeoutMillis) {
            timestamps.put(key, now);
            return false;
        }

        // Throttled calls do not refresh the timestamp, so the window runs from the last allowed
        // call.
        evictExpired();
        return true;
    }
}
