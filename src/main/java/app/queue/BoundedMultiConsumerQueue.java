/*
 * A bounded ring-array queue. offer stores an element in the slot at the producer index and then
 * publishes index+1 with an ordered store. Consumers claim a slot by CAS on the shared consumer
 * index, then read the slot and clear it. The producer index advances without CAS, so offer
 * supports one producer thread at a time. The lookAhead field caches the last producer index a
 * consumer observed, so consumers reread the volatile producer index only after catching up with
 * that cached bound.
 */
package app.queue;

/**
 * 多端处理队列
 */
public final class BoundedMultiConsumerQueue<E> extends HeadPaddingBase<E> {
   
    public BoundedMultiConsumerQueue(final int capacity) {
        super(capacity);
    }

    @Override
    public boolean offer(final E element) {
        if(null == element) {
            throw new NullPointerException("Null is not a valid element");
        }

        final E[] buffer = this.buffer;
        // In RxJava's circular array queue, mask is the power-of-two capacity minus one, so size >
        // mask means the queue is full. For example, with capacity 8 and mask 7, producer 10 and
        // consumer 2 give size 8, which is greater than 7, so offer returns false.
        final long capacity = this.mask;
        final long producerIndex = getProducerIndex();
        final long offset = calcElementOffset(producerIndex);
        // A non-null slot means either the queue is full or a consumer has claimed this index but
        // has not cleared it yet. Only the second case falls through to the spin.
        if (lvElement(buffer, offset) != null) { 
            // 槽位仍被占用
            final long consumerIndex = getConsumerIndex();
            final long size = producerIndex - consumerIndex;
            if(size > capacity) { // 队列已满
                return false;
            }

            // 自旋等待消费者清空该槽位
            while(lvElement(buffer, offset) != null);
        }

        // The element is written before the index is published, so a consumer that sees the new
        // producer index finds the slot filled.
        spElement(buffer, offset, element);
        setProducerIndexOrdered(producerIndex + 1); // 保证内存可见性

        return true;
    }

    
    @Override
    public E peek() {
        long lookAheadIndex = getLookAhead();
        long currentProducerIndex;

        while(true) {
            final long currentConsumerIndex = getConsumerIndex();
            // The cached lookAhead is rechecked against the real producer index only once the
            // consumer index reaches it.
            if(currentConsumerIndex >= lookAheadIndex) {
                currentProducerIndex = getProducerIndex();
                // 消费队列==观察窗口, 每次获取元素都需要对getProducerIndex()重新加载
                if(currentConsumerIndex >= currentProducerIndex) {
                    return null;
                }
                // 更新观察窗口
                setLookAhead(currentProducerIndex);
            }

            // A null slot means the element is not yet visible or another consumer already took
            // it. The loop then rereads the consumer index and tries again, so peek can spin.
            final long offset = calcElementOffset(currentConsumerIndex);
            final E element = lvElement(offset);
            if(null != element) {
                return element;
            }
        }
    }

    @Override
    public E poll() {
        long lookAheadIndex = getLookAhead();
        long currentProducerIndex;

        while(true) {
            // Despite its name, currentProducerIndex2 holds the consumer index read on this pass.
            final long currentProducerIndex2 = getConsumerIndex();
            if(currentProducerIndex2 >= lookAheadIndex) {
                currentProducerIndex = getProducerIndex();
                // 消费队列==观察窗口, 每次获取元素都需要对getProducerIndex()重新加载
                if(currentProducerIndex2 >= currentProducerIndex) {
                    return null;
                }

                setLookAhead(currentProducerIndex);
            }

            // 原子递增消费者索引, 防止其他消费者取走同一槽位; 失败则重试
            if(!casConsumerIndex(currentProducerIndex2, currentProducerIndex2 + 1)){
                continue;
            }

            // After the CAS succeeds, this thread alone owns the slot. Clearing it with an ordered
            // store is what lets offer see the slot free again.
            final long offset = calcElementOffset(currentProducerIndex2);
            final E[] buffer = this.buffer; 
            final E element = lpElement(buffer, offset);
            soElement(buffer, offset, null);

            return element;
        }
    }

    @Override
    public boolean isEmpty() {
        // The two indices are read separately, so under concurrent use the answer may already be
        // stale.
        return getConsumerIndex() == getProducerIndex();
    }

    @Override
    public int size() {
        /*
         * It is possible for a thread to be interrupted or reschedule between the read of the producer and consumer
         * indices, therefore protection is required to ensure size is within valid range. In the event of concurrent
         * polls/offers to this method the size is OVER estimated as we read consumer index BEFORE the producer index.
         */
        long after = getConsumerIndex();
        // The retry exits only when the consumer index is unchanged around the producer read. For
        // example, consumer 5 before and after with producer 9 gives 4.
        while (true) {
            final long before = after;
            final long currentProducerIndex = getProducerIndex();
            after = getConsumerIndex();
            if (before == after) {
                final long size = currentProducerIndex - after;
                return (int) size;
            }
        }
    }
}
