/*
 * Holds one process-wide set of RxJava computation, IO and new-thread schedulers. Each is taken
 * from the registered RxJavaSchedulersHook, or created with the RxJava default factory when the
 * hook returns null. getInstance builds the singleton lazily with compare-and-set. The static
 * getters pass the stored schedulers through RxJavaHooks on every call, so an installed hook can
 * replace them. shutdown2 stops only the schedulers that support a lifecycle.
 */
package app.scheduling;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;
import rx.internal.schedulers.ExecutorScheduler;
import rx.internal.schedulers.SchedulerLifecycle;
import rx.plugins.RxJavaHooks;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;

public final class AppSchedulers {

    public static final AtomicReference<AppSchedulers> instanceRef = new AtomicReference<>();

    public final Scheduler computationScheduler;
    public final Scheduler ioScheduler;
    public final Scheduler newThreadScheduler;

    public static AppSchedulers getInstance() {
        // Lock-free initialisation: when two threads race, the loser shuts down the schedulers it
        // just built and loops to return the winner's instance.
        while (true) {
            AppSchedulers instance = instanceRef.get();
            if (instance != null) {
                return instance;
            }
            instance = new AppSchedulers();
            if (instanceRef.compareAndSet(null, instance)) {
                return instance;
            }
            instance.shutdown2();
        }
    }

    public AppSchedulers() {
        // Each of the three schedulers prefers the hook's instance and falls back to RxJava's
        // default factory when the hook returns null.
        RxJavaSchedulersHook appSchedulersHook = RxJavaPlugins.getInstance().getSchedulersHook();

        Scheduler computationScheduler = appSchedulersHook.getComputationScheduler();
        if (computationScheduler != null) {
            this.computationScheduler = computationScheduler;
        } else {
            this.computationScheduler = RxJavaSchedulersHook.createComputationScheduler();
        }

        Scheduler ioScheduler = appSchedulersHook.getIOScheduler();
        if (ioScheduler != null) {
            this.ioScheduler = ioScheduler;
        } else {
            this.ioScheduler = RxJavaSchedulersHook.createIoScheduler();
        }

        Scheduler newThreadScheduler = appSchedulersHook.getNewThreadScheduler();
        if (newThreadScheduler != null) {
            this.newThreadScheduler = newThreadScheduler;
        } else {
            this.newThreadScheduler = RxJavaSchedulersHook.createNewThreadScheduler();
        }
    }

    public synchronized void shutdown2() {
        // Only schedulers that implement SchedulerLifecycle are shut down; any others keep
        // running.
        if (computationScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)computationScheduler).shutdown();
        }

        if (ioScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)ioScheduler).shutdown();
        }

        if (newThreadScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)newThreadScheduler).shutdown();
        }
    }


    // 其指定任何操作应该在 CPU 密集型计算时使用的调度器。
    public static Scheduler getComputationScheduler() {
        // The hook is applied on each call, so the returned scheduler can differ from the stored
        // one.
        return RxJavaHooks.onComputationScheduler(getInstance().computationScheduler);
    }

    public static Scheduler createExecutorScheduler(Executor executor) {
        // Builds a new scheduler over the given executor on every call. It is not cached in the
        // singleton and does not go through RxJavaHooks.
        return new ExecutorScheduler(executor);
    }

    // 其指定 I/O 有关操作（例如对存储或同步阻塞型操作）的操作的调度器。
    public static Scheduler getIoScheduler() {
        return RxJavaHooks.onIOScheduler(getInstance().ioScheduler);
    }

    // 创建一个新的线程来运行对工作的每个单一的任务。
    public static Scheduler getNewThreadScheduler() {
        return RxJavaHooks.onNewThreadScheduler(getInstance().newThreadScheduler);
    }

}
