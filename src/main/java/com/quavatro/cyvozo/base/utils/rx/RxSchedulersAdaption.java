/*
 * Registers a global RxJavaSchedulersHook so that RxJava's computation and io schedulers run on
 * the executors from ThreadPools instead of RxJava's own pools.
 */
package com.quavatro.cyvozo.base.utils.rx;

import rx.Scheduler;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;
import rx.schedulers.Schedulers;

public class RxSchedulersAdaption {
  private RxSchedulersAdaption() {
  }

  public static void optimizeSchedulerForAndroid() {
    // RxJavaPlugins accepts only one schedulers hook, so a second call throws
    // IllegalStateException.
    RxJavaPlugins.getInstance().registerSchedulersHook(new RxJavaSchedulersHook() {
      @Override
      public Scheduler getComputationScheduler() {
        return Schedulers.from(
            com.quavatro.cyvozo.base.utils.concurrent.ThreadPools.COMPUTATION_THREAD_POOL.get());
      }

      @Override
      public Scheduler getIOScheduler() {
        return Schedulers.from(
            com.quavatro.cyvozo.base.utils.concurrent.ThreadPools.IO_THREAD_POOL.get());
      }
    });
  }
}
