/*
 * Adds no members; passes capacity through to LookAheadHolder.
 */
package app.queue;

public abstract class HeadPaddingBase<E> extends LookAheadHolder<E> {

    public HeadPaddingBase(int capacity) {
        super(capacity);
    }
}
