/*
 * Yields Int values from first by step and stops after the one equal to last, so last must be
 * reachable from first by whole steps.
 */
package ranges

/** An [Iterator] over a sequence of values of type `Int`. */
class IntProgressionIterator(first: Int, last: Int, val step: Int) : IntIterator() {
    private val finalElement = last
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // Because the walk ends on equality and never steps past last, a last of Int.MAX_VALUE
        // cannot overflow.
        if (value == finalElement) {
            if (!hasNext) throw kotlin.NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
