/*
 * Subscriber whose three callbacks all go through a SerializedObserver around op, so notifications
 * reach op one at a time even when called from several threads.
 */
package app.rxutil;

import rx.Observer;
import rx.Subscriber;

public class SerializedSubscriber<T> extends Subscriber<T> {

    public final Observer<T> serializedObserver;

    public SerializedSubscriber(Subscriber<? super T> op) {
        // Defaults to sharing op's subscription list.
        this(op, true);
    }

    public SerializedSubscriber(Subscriber<? super T> op, boolean shareSubscriptions) {
        super(op, shareSubscriptions);
        this.serializedObserver = new SerializedObserver<>(op);
    }

    @Override
    public void onCompleted() {
        serializedObserver.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        serializedObserver.onError(e);
    }

    @Override
    public void onNext(T t) {
        serializedObserver.onNext(t);
    }

}
