package com.cyvozo.gift.spine.ui;

import android.util.Log;

import rx.Subscriber;

/**
 * Subscriber whose onNext and onCompleted do nothing. Subclass it or chain side effects before
 * subscribing, as SpineManager does with .doOnNext(...).
 */
public class DefaultSubscriber<T> extends Subscriber<T> {

  public String tag;

  public DefaultSubscriber(String tag) {
    this.tag = tag;
  }

  @Override
  public void onError(Throwable e) {
    InkeSubscriberException ex = new InkeSubscriberException(tag, e);
    Log.getStackTraceString(ex);
  }

  @Override
  public void onCompleted() {

  }

  @Override
  public void onNext(T t) {

  }

  public static class InkeSubscriberException extends RuntimeException {

    public InkeSubscriberException(final String message, final Throwable e) {
      super(message, e);
    }
  }
}
