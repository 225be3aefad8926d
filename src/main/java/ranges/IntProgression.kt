package ranges

import progression.ProgressionUtil

/**
 * A progression of Int values: first, last and step, as kotlin.ranges.IntProgression.
 */
open class IntProgression
/**
 * Internal, so code outside the module goes through fromClosedRange.
 */
internal constructor
(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {
    // The init block comes first, so both checks run before last is computed and lastElement never
    // sees a zero step.
    init {
        if (step == 0) throw kotlin.IllegalArgumentException("Step must be non-zero.")
        // Descending progressions use -step, and negating MIN_VALUE overflows back to MIN_VALUE.
        if (step == Int.MIN_VALUE) throw kotlin.IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    /**
     * The first element in the progression.
     */
    val first: Int = start

    /**
     * The last element in the progression.
     */
    val last: Int = ProgressionUtil.lastElement(start, endInclusive, step)

    /**
     * The step of the progression.
     */
    val step: Int = step

    override operator fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    // Example: fromClosedRange(1, 10, 4) gives first 1, last 9, step 4.
    companion object {
        /**
         * The progression from rangeStart towards rangeEnd by step; its last element is the one
         * nearest to rangeEnd that it reaches.
         */
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression = IntProgression(rangeStart, rangeEnd, step)
    }
}
