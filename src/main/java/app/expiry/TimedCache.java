package app.expiry;

import app.store.TimedStore;
import java.util.concurrent.TimeUnit;

/**
 * Synchronizes writes to the store; contains is not synchronized and relies on the store.
 */
public class TimedCache<T> {
    public final TimedStore<T> store;

    public TimedCache(TimedStore<T> timedStore) {
        this.store = timedStore;
    }

    public synchronized void clear() {
        this.store.clear();
    }

    public synchronized void put(T t, long j, TimeUnit timeUnit) {
        this.store.put(t, j, timeUnit);
    }

    public boolean contains(T t) {
        return this.store.contains(t);
    }
}
