package app.queue;

import rx.internal.util.unsafe.ConcurrentCircularArrayQueue;
import rx.internal.util.unsafe.UnsafeAccess;

/**
 * Assumption: producerIndex is only ever incremented by the producer thread
 *
 */
public abstract class ProducerFieldHolder<E> extends ConcurrentCircularArrayQueue<E> {
    public long producerIndex;

    /**
     * The offset is looked up by the field's name, so renaming producerIndex breaks this lookup.
     */
    public final static long producerIndexOffset = UnsafeAccess.addressOf(ProducerFieldHolder.class, "producerIndex");

    public ProducerFieldHolder(int capacity) {
        super(capacity);
    }
}
