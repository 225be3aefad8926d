/*
 * Yields Long values from first by step and stops after returning the one equal to last.
 */
package ranges

/** An [Iterator] over a sequence of values of type `Long`. */
class LongProgressionIterator(first: Long, last: Long, val step: Long) : LongIterator() {
  private val finalElement = last
  private var hasNext: Boolean = if (step > 0) first <= last else first >= last
  private var next = if (hasNext) first else finalElement

  override fun hasNext(): Boolean = hasNext

  /** next就是渐变序列中的值 */
  override fun nextLong(): Long {
    val value = next
    // Reaching last clears hasNext, so any further call throws NoSuchElementException.
    if (value == finalElement) {
      if (!hasNext) throw kotlin.NoSuchElementException()
      hasNext = false
    } else {
      next += step
    }
    return value
  }
}
