/*
 * Plain min, max and clamp helpers, plus Int builders for descending and half-open ranges.
 */
package ranges

fun maxOf(first: Int, second: Int): Int {
  return if (first < second) second else first
}

fun maxOf(first: Long, second: Long): Long {
  return if (first < second) second else first
}

fun minOf(first: Int, second: Int): Int {
  return if (first > second) second else first
}

fun minOf(first: Long, second: Long): Long {
  return if (first > second) second else first
}

fun _coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
  // An inverted pair of bounds is rejected before any clamping, so min 5 with max 2 throws.
  if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
  if (value < minimumValue) return minimumValue
  if (value > maximumValue) return maximumValue
  return value
}

/**
 * 从 start 递减到 end 的进程，步长为 -1
 */
fun downTo(start: Int, end: Int): IntProgression {
  return IntProgression.fromClosedRange(start, end, -1)
}

/**
 * 不包含 end 的范围  0 until 3 = [0..2]
 */
fun until(start: Int, end: Int): IntRange {
  // end - 1 would overflow at Int.MIN_VALUE and nothing lies below it, so the empty range is
  // returned. In the normal case 0 until 3 gives 0..2.
  if (end <= Int.MIN_VALUE) return IntRange.EMPTY
  return IntRange(start, end - 1)
}
