/*
 * A closed Long range with step 1 on LongProgression; all empty ranges compare equal.
 */
package ranges

/**
 * 用于表示 Long 的闭合范围，包含开始值和最后值
 *
 */
class LongRange(start: Long, endInclusive: Long) : LongProgression(start, endInclusive, 1) {

    fun contains(value: Long): Boolean = first <= value && value <= last

    fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is LongRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    /**
     * Folds each Long's high 32 bits into its low bits before the 31-based mix. Empty ranges all
     * hash to -1 to agree with equals.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * (first xor (first ushr 32)) + (last xor (last ushr 32))).toInt()

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Long. */
        val EMPTY = LongRange(1, 0)
    }
}
