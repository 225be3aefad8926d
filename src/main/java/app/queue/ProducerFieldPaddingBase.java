/*
 * Adds nothing to ProducerFieldHolder; its constructor passes capacity straight up.
 */
package app.queue;

public abstract class ProducerFieldPaddingBase<E> extends ProducerFieldHolder<E> {

    public ProducerFieldPaddingBase(int capacity) {
        super(capacity);
    }
}
