/*
 * Adds nothing to ConsumerFieldHolder; its constructor passes capacity straight up.
 */
package app.queue;

public abstract class ConsumerFieldPaddingBase<E> extends ConsumerFieldHolder<E> {

    public ConsumerFieldPaddingBase(int capacity) {
        super(capacity);
    }
}
