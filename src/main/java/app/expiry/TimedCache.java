/*
 * Wraps an ExpiringCache and stores each value with its own lifetime. put and clear synchronize on
 * this wrapper, while contains reads the store without taking that lock.
 */
package app.expiry;

import app.store.ExpiringCache;
import java.util.concurrent.TimeUnit;

public class TimedCache<T> {
    public final ExpiringCache<T> store;

    public TimedCache(ExpiringCache<T> timedStore) {
        this.store = timedStore;
    }

    public synchronized void clear() {
        this.store.clear();
    }

    public synchronized void put(T t, long j, TimeUnit timeUnit) {
        this.store.putWithExpiry(t, j, timeUnit);
    }

    public boolean contains(T t) {
        return this.store.contains(t);
    }
}
