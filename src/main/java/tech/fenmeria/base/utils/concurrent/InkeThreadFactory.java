/*
 * Builds threads for an executor, naming each one prefix plus a running counter and giving all of
 * them the same fixed priority and daemon flag.
 */
package tech.fenmeria.base.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named prefix + a running number, with the given priority and daemon flag.
 */
public class InkeThreadFactory implements ThreadFactory {
    /**
     * Shared by all newThread calls; incrementAndGet keeps names unique even when threads are made
     * concurrently, and it starts at 1, so prefix "io-" gives io-1, then io-2.
     */
    private final AtomicInteger count = new AtomicInteger();
    private final String prefix;
    private final int priority;
    private final boolean daemon;

    public InkeThreadFactory(String prefix, int priority, boolean daemon) {
        this.prefix = prefix;
        this.priority = priority;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + count.incrementAndGet());
        thread.setPriority(priority);
        thread.setDaemon(daemon);
        return thread;
    }
}
