package com.quavatro.cyvozo.base.utils.concurrent;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's shared pools, each made on first use: one for CPU work, one for blocking I/O. */
public final class ThreadPools {
    private ThreadPools() {
    }

    /** As many threads as cores. */
    public static final Supplier<Executor> COMPUTATION_THREAD_POOL = Suppliers.memoize(() -> {
        int cores = Runtime.getRuntime().availableProcessors();
        // With an unbounded queue the pool never grows past the core size, so extra tasks wait
        // instead of adding threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(cores, cores, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory("computation"));
        // Lets even core threads end after 30 idle seconds.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    });

    /** Grows as blocking tasks come, idle threads end after a minute. */
    public static final Supplier<Executor> IO_THREAD_POOL = Suppliers.memoize(() ->
            new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new java.util.concurrent.SynchronousQueue<>(), factory("io")));

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            // Threads are named per pool, e.g. computation-1, computation-2.
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            // Daemon threads do not keep the process alive, and work still running is abandoned at
            // exit.
            thread.setDaemon(true);
            return thread;
        };
    }
}
