/*
 * Extends ThreadPoolExecutor to pass its before- and after-task hooks to registered listeners on
 * the worker thread. The listener list is copy-on-write, so listeners can be added or removed
 * while tasks run; each hook iterates over a snapshot.
 */
package thread.pool;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 线程池执行监听
 */
public class ObservableThreadPoolExecutor extends ThreadPoolExecutor {

    public ObservableThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                workQueue, threadFactory);
    }

    public final List<ExecutionListener> listeners
            = new CopyOnWriteArrayList<>();

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        // For tasks sent through submit, a failure stays inside the returned Future and t is null
        // here.
        super.afterExecute(r, t);
        for (ExecutionListener listener : listeners) {
            listener.onAfterExecute(r, t);
        }
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // A listener that throws here keeps the task from running and skips the listeners after
        // it.
        for (ExecutionListener listener : listeners) {
            listener.onBeforeExecute(t, r);
        }
    }


    public interface ExecutionListener {

        //@see ObservableThreadPoolExecutor#afterExecute
        void onAfterExecute(Runnable runnable, Throwable throwable);

        //@see ObservableThreadPoolExecutor#beforeExecute
        void onBeforeExecute(Thread thread, Runnable runnable);

    }
}
