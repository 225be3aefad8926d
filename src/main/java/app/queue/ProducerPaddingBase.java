/*
 * Root of the queue class chain; only forwards capacity to ConcurrentCircularArrayQueue.
 */
package app.queue;

import rx.internal.util.unsafe.ConcurrentCircularArrayQueue;

public abstract class ProducerPaddingBase<E> extends ConcurrentCircularArrayQueue<E>{

    public ProducerPaddingBase(int capacity) {
        super(capacity);
    }
}
