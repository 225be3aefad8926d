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

  /**
   * Each call creates a fresh worker, so separate delayed, periodic or submitted actions are not
   * ordered against each other.
   */
  public Subscription delay(Action0 action, int delayTime, TimeUnit unit) {
    return createWorker().schedule(action, delayTime, unit);
  }

  public Subscription schedulePeriodically(Action0 action, int initialDelay, int period, TimeUnit unit) {
    return createWorker().schedulePeriodically(action, initialDelay, period, unit);
  }

  public Subscription submit(Action0 action) {
    return createWorker().schedule(action);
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

  /**
   * Each constant supplies its own worker source; Io and Computation differ only here.
   */
  public abstract Scheduler.Worker createWorker();

  @Override
  public void execute(Runnable command) {
    submit(RxAdapters.call(command));
  }
}
