/*
 * Exposes RxJava's io and computation schedulers as Executors. Each scheduling call creates its
 * own Scheduler.Worker from the constant and returns it as the Subscription used to cancel. Work
 * from delay and submit is wrapped so the worker unsubscribes itself once the action ends, even if
 * it throws. Runnable overloads and execute go through RxAdapters first.
 */
package com.quavatro.cyvozo.base.utils.rx;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public enum RxExecutors implements Executor {
  Io {
    @Override
    public Scheduler.Worker createWorker() {
      return Schedulers.io().createWorker();
    }
  },
  Computation {
    @Override
    public Scheduler.Worker createWorker() {
      return Schedulers.computation().createWorker();
    }
  };

  public Subscription delay(Action0 action, int delayTime, TimeUnit unit) {
    Scheduler.Worker worker = createWorker();
    worker.schedule(thenRelease(worker, action), delayTime, unit);
    return worker;
  }

  public Subscription schedulePeriodically(Action0 action, int initialDelay, int period, TimeUnit unit) {
    Scheduler.Worker worker = createWorker();
    // This action is not wrapped with thenRelease, because releasing after the first run would
    // cancel every later periodic run; the caller must unsubscribe the returned worker to stop it.
    worker.schedulePeriodically(action, initialDelay, period, unit);
    return worker;
  }

  public Subscription submit(Action0 action) {
    Scheduler.Worker worker = createWorker();
    worker.schedule(thenRelease(worker, action));
    return worker;
  }

  private static Action0 thenRelease(final Scheduler.Worker worker, final Action0 action) {
    return new Action0() {
      @Override
      public void call() {
        try {
          action.call();
        } finally {
          worker.unsubscribe();
        }
      }
    };
  }

  public Subscription delay(Runnable action, int delayTime, TimeUnit unit) {
    return delay(RxAdapters.call(action), delayTime, unit);
  }

  public Subscription schedulePeriodically(Runnable action, int initialDelay, int period, TimeUnit unit) {
    return schedulePeriodically(RxAdapters.call(action), initialDelay, period, unit);
  }

  public Subscription submit(Runnable action) {
    return submit(RxAdapters.call(action));
  }

  public abstract Scheduler.Worker createWorker();

  @Override
  public void execute(Runnable command) {
    submit(RxAdapters.call(command));
  }
}
