package ranges

import progression.ProgressionUtil

/**
 * 代表数学等差数列中的数值的进程
 * 为迭代算法服务
 */
open class LongProgression
internal constructor
(start: Long, endInclusive: Long, step: Long) : Iterable<Long> {
    init {
        // A zero step would never move toward last, so iteration could not end.
        if (step == 0L) throw kotlin.IllegalArgumentException("Step must be non-zero.")
        // Negating Long.MIN_VALUE overflows back to itself, so a step of that size cannot be
        // reversed.
        if (step == kotlin.Long.MIN_VALUE) throw kotlin.IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.")
    }

    /**
     * The first element in the progression.
     */
    val first: Long = start

    /**
     * The last element in the progression.
     */
    val last: Long = ProgressionUtil.lastElement(start, endInclusive, step)

    /**
     * The step of the progression.
     */
    val step: Long = step

    // The iterator ends only when it reaches last exactly.
    override operator fun iterator(): LongIterator = LongProgressionIterator(first, last, step)

    companion object
}
