package app.rxutil;

import app.rx.ResultSubscriber;

public final class SubscriberAdapter {

    /**
     * Returns a new subscriber that forwards each call to subscriber unchanged, narrowing the type
     * from ? super T to T.
     */
    public static <T> ResultSubscriber<T> wrap(final ResultSubscriber<? super T> subscriber) {
        ResultSubscriber<T> adapter = new ResultSubscriber<T>(subscriber) {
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
