/*
 * Adds no members; forwards capacity to ProducerIndexHolder unchanged.
 */
package app.queue;

public abstract class ConsumerPaddingBase<E> extends ProducerIndexHolder<E>{

    public ConsumerPaddingBase(int capacity) {
        super(capacity);
    }
}
