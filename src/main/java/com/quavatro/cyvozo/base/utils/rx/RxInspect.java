/*
 * Registers identity hooks on RxJavaHooks for the new-thread, io and computation schedulers,
 * replacing any hooks already set for those three.
 */
package com.quavatro.cyvozo.base.utils.rx;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;

public class RxInspect {

  // Installs pass-through scheduler hooks; each scheduler is returned unchanged.
  public static void inspect() {
    RxJavaHooks.setOnNewThreadScheduler(new Func1<Scheduler, Scheduler>() {
      @Override
      public Scheduler call(Scheduler scheduler) {
        // Returning the argument leaves scheduling as it would be with no hook installed.
        return scheduler;
      }
    });

    RxJavaHooks.setOnIOScheduler(new Func1<Scheduler, Scheduler>() {
      @Override
      public Scheduler call(Scheduler scheduler) {
        return scheduler;
      }
    });

    RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
      @Override
      public Scheduler call(Scheduler scheduler) {
        return scheduler;
      }
    });
  }

  private RxInspect() {
  }

}
