/*
 * Turns Android view callbacks into RxJava Observables: clicks emits the view on every click, and
 * watchText emits the Editable after every text change. Both go through onSubscribe, which
 * installs the listener when a subscriber arrives and attaches a cleanup action that removes it on
 * unsubscribe. A disposed flag, created per call and shared by all subscribers of that Observable,
 * stops emissions once cleanup has run.
 */
package com.quavatro.cyvozo.base.utils.rx;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.quavatro.cyvozo.base.utils.Capture;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

import rx.functions.Action0;
import rx.functions.Action1;

import rx.subscriptions.Subscriptions;

public class RxView {

  public static <T extends View> Observable<T> clicks(final T view) {
    final Capture<Boolean> disposed = Capture.of(false);
    return Observable.create(onSubscribe(new Action1<Observer<? super T>>() {

      @Override
      public void call(final Observer<? super T> observer) {

        // A view holds only one click listener, so a later subscription replaces the listener set
        // by an earlier one.
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Drops clicks that arrive after cleanup; once disposed is true it stays true for this
            // Observable.
            if (!disposed.get()) {
              observer.onNext(view);
            }
          }
        });

      }
    }, new Action0() {
      @Override
      public void call() {
        disposed.set(true);
        view.setOnClickListener(null);
      }
    }));
  }

  public static <V extends TextView> Observable<Editable> watchText(final V view) {
    final Capture<TextWatcher> textWatcherCapture = Capture.of(null);
    final Capture<Boolean> disposed = Capture.of(false);
    return Observable.create(
        onSubscribe(new Action1<Observer<? super Editable>>() {
          @Override
          public void call(final Observer<? super Editable> observer) {
            TextWatcher textWatcher = textWatcherCapture.get();
            // The watcher is built on the first subscription only and reused after that, so it
            // keeps emitting to the observer it captured then.
            if (textWatcher == null) {
              textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                  if (!disposed.get()) {
                    observer.onNext(s);
                  }
                }
              };
              textWatcherCapture.set(textWatcher);
            }
            view.addTextChangedListener(textWatcher);
          }
        }, new Action0() {
          @Override
          public void call() {
            TextWatcher textWatcher = textWatcherCapture.get();
            if (textWatcher != null) {
              view.removeTextChangedListener(textWatcher);
            }
            disposed.set(true);
          }
        }));
  }

  /**
   * Runs subscribe once for each subscriber, and unsubscribe when that subscriber unsubscribes.
   */
  private static <T> Observable.OnSubscribe<T> onSubscribe(final Action1<Observer<? super T>> subscribe,
      final Action0 unsubscribe) {
    return new Observable.OnSubscribe<T>() {
      @Override
      public void call(Subscriber<? super T> subscriber) {
        subscribe.call(subscriber);
        // This is added after subscribe has run; if the subscriber is already unsubscribed, RxJava
        // runs the cleanup at once instead of waiting.
        subscriber.add(Subscriptions.create(unsubscribe));
      }
    };
  }

  private RxView() {
  }

}
