package app.queue;

import rx.internal.util.unsafe.UnsafeAccess;

public abstract class ConsumerIndexHolder<E> extends ConsumerPaddingBase<E> {


    /**
     * Written only through casConsumerIndex, so competing consumers cannot both advance past the
     * same index.
     */
    private volatile long consumerIndex;

    public final static long consumerIndexOffset = UnsafeAccess.addressOf(ConsumerIndexHolder.class, "consumerIndex");

    public ConsumerIndexHolder(final int capacity) {
        super(capacity);
    }

    /**
     * Atomically sets the consumer index to newValue if it currently equals expect.
     */
    public final boolean casConsumerIndex(long expect, long newValue) {
        // Returns false when another thread changed the index first. Callers retry.
        return UnsafeAccess.UNSAFE.compareAndSwapLong(this,
                consumerIndexOffset, expect, newValue);
    }

    /**
     * This is a totally volatile read
     */
    public final long getConsumerIndex() {
        return consumerIndex;
    }
}
