/*
 * Wraps a subscriber in a new Subscriber that forwards each callback to it unchanged.
 */
package app.rxutil;

import rx.Subscriber;

public final class SubscriberAdapter {

    public static <T> Subscriber<T> wrap(final Subscriber<? super T> subscriber) {
        // The one-argument Subscriber constructor shares the wrapped subscriber's subscription
        // list, so unsubscribing either one unsubscribes both.
        Subscriber<T> adapter = new Subscriber<T>(subscriber) {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onNext(T t) {
                subscriber.onNext(t);
            }
        };
        return adapter;
    }
}
