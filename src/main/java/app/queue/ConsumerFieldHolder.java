package app.queue;

import rx.internal.util.unsafe.UnsafeAccess;

/**
 * Assumption: consumerIndex is only ever incremented by consumer thread
 *
 */
public abstract class ConsumerFieldHolder<E> extends ProducerFieldPaddingBase<E> {
    /**
     * A plain field, written and read in SpscArrayQueue through consumerIndexOffset with Unsafe.
     */
    public long consumerIndex;

    public final static long consumerIndexOffset = UnsafeAccess.addressOf(ConsumerFieldHolder.class, "consumerIndex");

    public ConsumerFieldHolder(int capacity) {
        super(capacity);
    }
}
