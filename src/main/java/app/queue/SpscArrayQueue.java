package app.queue;

import rx.internal.util.unsafe.UnsafeAccess;

/**
 * Meant for one producer thread and one consumer thread. Each reads its own index as a plain field
 * and publishes it with an ordered store.
 */
public final class SpscArrayQueue<E> extends ConsumerFieldPaddingBase<E> {

    public SpscArrayQueue(final int capacity) {
        super(capacity);
    }

    @Override
    public boolean offer(final E e) {
        if (null == e) {
            throw new NullPointerException("null elements not allowed");
        }

        final long currProducerIndex = this.producerIndex;
        final long offset = calcElementOffset(currProducerIndex);
        E[] buffer = this.buffer;
        // The slot is not yet freed by the consumer, so the queue is full. It rejects instead of
        // waiting.
        if (null != lvElement(buffer, offset)) {
            return false;
        }

        // The element is stored before the index. poll detects data by a non-null slot, not by the
        // index.
        soElement(buffer, offset, e);
        storeProducerIndex(currProducerIndex + 1);

        return true;
    }

    @Override
    public E peek() {
        // Returns null when the queue is empty.
        return lvElement(calcElementOffset(consumerIndex));
    }

    @Override
    public E poll() {
        final long currConsumerIndex = this.consumerIndex;
        final long offset = calcElementOffset(currConsumerIndex);
        E[] buffer = this.buffer;

        // If we can't see the next available element we can't poll
        final E element = lvElement(buffer, offset);
        if (null == element) {
            return null;
        }

        // 清空槽位
        soElement(buffer, offset, null);

        // 发布新的消费者索引
        storeConsumerIndex(currConsumerIndex + 1);

        return element;
    }

    @Override
    public int size() {
        /*
         * It is possible for a thread to be interrupted or reschedule between the read of the producer and consumer
         * indices, therefore protection is required to ensure size is within valid range. In the event of concurrent
         * polls/offers to this method the size is OVER estimated as we read consumer index BEFORE the producer index.
         */
        long after = loadConsumerIndex();
        while (true) {
            final long before = after;
            final long currentProducerIndex = loadProducerIndex();
            after = loadConsumerIndex();
            if (before == after) {
                // Stable consumer reads bound the result, e.g. producer 12 and consumer 7 give 5.
                return (int) (currentProducerIndex - after);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return loadProducerIndex() == loadConsumerIndex();
    }


    /*---------------------------store-&-load-----------------------------------*/
    
    public final void storeProducerIndex(long nextIndex) {
        // Writes go to the holder fields by offset, not through a volatile accessor.
        UnsafeAccess.UNSAFE.putOrderedLong(this, ProducerFieldHolder.producerIndexOffset, nextIndex);
    }

    public final void storeConsumerIndex(long nextIndex) {
        UnsafeAccess.UNSAFE.putOrderedLong(this, ConsumerFieldHolder.consumerIndexOffset, nextIndex);
    }

    public final long loadProducerIndex() {
        return UnsafeAccess.UNSAFE.getLongVolatile(this, ProducerFieldHolder.producerIndexOffset);
    }

    public final long loadConsumerIndex() {
        return UnsafeAccess.UNSAFE.getLongVolatile(this, ConsumerFieldHolder.consumerIndexOffset);
    }
}
