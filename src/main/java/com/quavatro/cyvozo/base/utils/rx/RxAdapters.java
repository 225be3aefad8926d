/*
 * Adapts a Runnable into an RxJava Action0 whose call simply runs that Runnable.
 */
package com.quavatro.cyvozo.base.utils.rx;

import rx.functions.Action0;

class RxAdapters {

  private RxAdapters() {
  }

  public static Action0 call(final Runnable action) {
    return new Action0() {
      @Override
      public void call() {
        action.run();
      }
    };
  }
}
