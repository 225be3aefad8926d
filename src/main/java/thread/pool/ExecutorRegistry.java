package thread.pool;

import android.os.HandlerThread;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background executors, each made on first use.
 */
public final class ExecutorRegistry {
    private ExecutorRegistry() {
    }

    /** The shared worker pool. */
    public static final Supplier<ObservableThreadPoolExecutor> executor = Suppliers.memoize(() -> {
        // The counter lives inside the memoized supplier, so the one pool's threads number from 1.
        final AtomicInteger count = new AtomicInteger();
        return ThreadPoolFactory.newDefaultPool(r -> {
            Thread thread = new Thread(r, "app-worker-" + count.incrementAndGet());
            // Daemon threads don't keep the process's JVM alive.
            thread.setDaemon(true);
            return thread;
        });
    });

    /** A shared, started HandlerThread for work posted to a Looper off the main thread. */
    public static final Supplier<HandlerThread> HANDLER_THREAD = Suppliers.memoize(() -> {
        HandlerThread thread = new HandlerThread("app-handler");
        // Started before it is handed out, so its Looper is ready right away.
        thread.start();
        return thread;
    });
}
