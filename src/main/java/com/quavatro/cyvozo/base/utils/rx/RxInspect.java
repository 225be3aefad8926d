package com.quavatro.cyvozo.base.utils.rx;

import rx.Scheduler;
import app.callback.Func1;
import rx.plugins.RxJavaHooks;

public class RxInspect {

  // Installs pass-through scheduler hooks; each scheduler is returned unchanged.
  public static void inspect() {
    RxJavaHooks.w(new Func1<Scheduler, Scheduler>() {
      @Override
      public Scheduler call(Scheduler scheduler) {
        return scheduler;
      }
    });

    RxJavaHooks.v(new Func1<Scheduler, Scheduler>() {
      @Override
      public Scheduler call(Scheduler scheduler) {
        return scheduler;
      }
    });

    RxJavaHooks.u(new Func1<Scheduler, Scheduler>() {
      @Override
      public Scheduler call(Scheduler scheduler) {
        return scheduler;
      }
    });
  }

  private RxInspect() {
  }

}
