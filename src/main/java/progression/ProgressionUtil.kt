/*
 * Finds the last value a progression reaches by moving end back towards start by its offset from
 * the step grid that begins at start.
 */
package progression

/**
 * The last element of a progression, as kotlin.internal's getProgressionLastElement computes it:
 * the element nearest to end that start reaches in whole steps.
 */
object ProgressionUtil {

    /**
     * Unlike %, returns a value in 0 until b for positive b, so mod(-3, 4) is 1.
     */
    private fun mod(a: Int, b: Int): Int {
        val mod = a % b
        return if (mod >= 0) mod else mod + b
    }

    private fun mod(a: Long, b: Long): Long {
        val mod = a % b
        return if (mod >= 0) mod else mod + b
    }

    private fun differenceModulo(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

    private fun differenceModulo(a: Long, b: Long, c: Long): Long = mod(mod(a, c) - mod(b, c), c)

    fun lastElement(start: Int, end: Int, step: Int): Int = when {
        // For start 1, end 10 and step 4, differenceModulo gives 1, so the last element is 9 (1,
        // 5, 9); a start at or past end returns end.
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw kotlin.IllegalArgumentException("Step is zero.")
    }

    fun lastElement(start: Long, end: Long, step: Long): Long = when {
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw kotlin.IllegalArgumentException("Step is zero.")
    }
}
