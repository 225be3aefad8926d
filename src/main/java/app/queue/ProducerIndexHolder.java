package app.queue;

import rx.internal.util.unsafe.UnsafeAccess;

public abstract class ProducerIndexHolder<E> extends ProducerPaddingBase<E> {

    /**
     * Reads are volatile, but the only write shown is the ordered store in
     * setProducerIndexOrdered.
     */
    private volatile long producerIndex;

    /**
     * Field offset for Unsafe. It must keep naming producerIndex in this class.
     */
    public final static long producerIndexOffset = UnsafeAccess.addressOf(ProducerIndexHolder.class, "producerIndex");

    public ProducerIndexHolder(int capacity) {
        super(capacity);
    }
    /**
     * This is not a volatile write, but it places a StoreStore barrier ensuring that this write will always be ordered
     * after the store of the array element.
     * @param newIndex
     */
    public final void setProducerIndexOrdered(long newIndex) {
        UnsafeAccess.UNSAFE.putOrderedLong(this, producerIndexOffset, newIndex);
    }

    /**
     * This is a totally volatile read
     */
    public final long getProducerIndex() {
        return producerIndex;
    }
}
