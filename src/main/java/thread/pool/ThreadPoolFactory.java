/*
 * Creates ObservableThreadPoolExecutors that use an unbounded LinkedBlockingQueue and a 30-minute
 * keep-alive.
 */
package thread.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 线程池工厂
 */
public class ThreadPoolFactory {
    // CPU核心大小
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    // 最大线程 (CPU * 2 + 1)
    public static final int maxPoolSize = cpuCount * 2 + 1;
    // 线程keep-alive时间（分钟）
    private static final int keepAliveTime = 30;

    public static ObservableThreadPoolExecutor newDefaultPool(ThreadFactory threadFactory) {
        // With an unbounded queue, new threads start only up to the core size, so the pool runs
        // cpuCount threads. For example, on 8 cores it keeps 8 threads and never reaches 17.
        // Keep-alive applies only to threads above core, so idle core threads stay.
        return new ObservableThreadPoolExecutor(
                cpuCount,
                maxPoolSize,
                keepAliveTime,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory
        );
    }

    @SuppressWarnings("unused")
    public static ObservableThreadPoolExecutor newFixedPool(int maxPoolSize, ThreadFactory threadFactory) {
        // Core and maximum sizes are equal, so the pool holds exactly maxPoolSize threads once
        // they have been started.
        return new ObservableThreadPoolExecutor(
                maxPoolSize,
                maxPoolSize,
                keepAliveTime,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory
        );
    }
}
