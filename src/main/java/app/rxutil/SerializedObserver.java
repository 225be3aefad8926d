/*
 * Serializes notifications that may arrive from several threads onto one downstream observer.
 * Under the object's lock, the first caller sets emitting and delivers directly; callers arriving
 * meanwhile append a NotificationLite entry to pending and return. Only the onNext path drains
 * pending after its own delivery, looping until pending is empty. A terminal event sets
 * terminated, after which every call returns early.
 */
package app.rxutil;

import rx.Observer;

import rx.exceptions.Exceptions;
import rx.exceptions.OnErrorThrowable;
import rx.internal.operators.NotificationLite;

public class SerializedObserver<T> implements Observer<T> {
    public final Observer<? super T> downstream;
    public boolean emitting;
    public NotificationBuffer pending;
    public volatile boolean terminated;

    /**
     * Growable array holding the notifications queued while another call is emitting.
     */
    public static final class NotificationBuffer {
        /**
         * The backing array, allocated on the first add.
         */
        public Object[] items;
        /**
         * The current count of items.
         */
        public int count;

        /**
         * Adds an item to the buffer.
         *
         * @param item the item
         */
        public void add(Object item) {
            Object[] b = items;
            int c = count;
            if (b == null) {
                b = new Object[16];
                items = b;
            } else if (c == b.length) {
                // Grows by a quarter: a full 16-slot array becomes 20, then 25, then 31.
                Object[] c2 = new Object[(c >> 2) + c];
                System.arraycopy(b, 0, c2, 0, c);
                b = c2;
                items = b;
            }

            b[c] = item;
            count = c + 1;
        }
    }

    public SerializedObserver(final Observer<? super T> downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onCompleted() {
        // Unlocked fast exit; terminated is checked again under the lock because another thread
        // may set it in between.
        if (terminated) {
            return;
        }

        NotificationBuffer buffer;
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
            // While another call is emitting, the completion is queued so it reaches downstream
            // after the items already queued.
            if (emitting) {
                buffer = pending;
                if (buffer == null) {
                    buffer = new NotificationBuffer();
                    pending = buffer;
                }
                buffer.add(NotificationLite.completed());
                return;
            }
            emitting = true;
        }

        downstream.onCompleted();
    }

    @Override
    public void onError(final Throwable e) {
        // Fatal errors are rethrown at once, before the terminated check.
        Exceptions.throwIfFatal(e);

        if (terminated) {
            return;
        }

        NotificationBuffer buffer;
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
            if (emitting) {
                buffer = pending;
                if (buffer == null) {
                    buffer = new NotificationBuffer();
                    pending = buffer;
                }
                buffer.add(NotificationLite.error(e));
                return;
            }
            emitting = true;
        }

        downstream.onError(e);
    }

    @Override
    public void onNext(final T t) {
        if (terminated) {
            return;
        }

        NotificationBuffer buffer;

        synchronized (this) {
            if (terminated) {
                return;
            }
            if (emitting) {
                buffer = pending;
                if (buffer == null) {
                    buffer = new NotificationBuffer();
                    pending = buffer;
                }
                buffer.add(NotificationLite.next(t));
                return;
            }
            emitting = true;
        }

        try {
            downstream.onNext(t);
        } catch (Throwable ex) {
            // A throwing downstream ends the stream; throwOrReport hands the failure to
            // downstream's onError with t attached.
            terminated = true;
            Exceptions.throwOrReport(ex, downstream, t);
            return;
        }
        for(;;) {
            synchronized (this) {
                // pending is swapped out under the lock so new arrivals start a fresh buffer while
                // this batch is delivered outside the lock; emitting is cleared only when nothing
                // is left.
                buffer = pending;
                if (buffer == null) {
                    emitting = false;
                    return;
                }
                pending = null;
            }
            for (Object o : buffer.items) {
                // Slots past count were never filled and are null, so the first null marks the end
                // of the batch.
                if (o == null) {
                    break;
                }

                try {
                    // accept returns true for a completion or error entry, which ends delivery.
                    if (NotificationLite.accept(downstream, o)) {
                        terminated = true;
                        return;
                    }
                } catch (Throwable ex) {
                    terminated = true;
                    Exceptions.throwIfFatal(ex);
                    downstream.onError(OnErrorThrowable.addValueAsLastCause(ex, t));
                    return;
                }
            }
        }
    }
}
