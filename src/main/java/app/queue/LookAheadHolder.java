/*
 * Holds the volatile lookAhead index, which BoundedMultiConsumerQueue consumers use as a cached
 * producer-index bound before rereading the real index.
 */
package app.queue;

public abstract class LookAheadHolder<E> extends ConsumerIndexPaddingBase<E>{


    public volatile long lookAhead;

    public LookAheadHolder(int capacity) {
        super(capacity);
    }

    public final long getLookAhead() {
        return lookAhead;
    }

    public final void setLookAhead(long lookAhead) {
        this.lookAhead = lookAhead;
    }
}
