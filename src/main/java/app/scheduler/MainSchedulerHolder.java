/*
 * Lazily creates one process-wide holder for the main-thread Scheduler, preferring a scheduler
 * supplied by the RxAndroid schedulers hook and otherwise building a HandlerScheduler on the main
 * Looper.
 */
package app.scheduler;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;

public final class MainSchedulerHolder {
    public static final AtomicReference<MainSchedulerHolder> instance = new AtomicReference<MainSchedulerHolder>();
    public final Scheduler scheduler;

    public static MainSchedulerHolder getInstance() {
        MainSchedulerHolder sh;
        while ((sh = instance.get()) == null) {
            MainSchedulerHolder update = new MainSchedulerHolder();
            // Under contention several holders may be built; only the one whose compareAndSet wins
            // is kept, and the losers loop to read it.
            if (instance.compareAndSet(null, update)) {
                return update;
            }
        }
        return sh;
    }

    public MainSchedulerHolder() {
        Scheduler scheduler = RxAndroidPlugins
                .getInstance().getSchedulersHook()
                .getMainThreadScheduler();
        if (scheduler != null) {
            this.scheduler = scheduler;
        } else {
            this.scheduler = new HandlerScheduler(Looper.getMainLooper());
        }
    }

    public static Scheduler getScheduler() {
        return getInstance().scheduler;
    }
}
