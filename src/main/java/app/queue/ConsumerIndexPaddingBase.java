/*
 * Adds no members; passes capacity up to ConsumerIndexHolder.
 */
package app.queue;

public abstract class ConsumerIndexPaddingBase<E> extends ConsumerIndexHolder<E> {

    public ConsumerIndexPaddingBase(int capacity) {
        super(capacity);
    }
}
