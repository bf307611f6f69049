/*
 * Provides Int and Long helpers for clamping a value, building descending and half-open ranges,
 * and choosing the larger or smaller of two numbers.
 */
package app.ranges

/**
 * Example: 15.coerceIn(0, 10) gives 10 and -3 gives 0, while a minimum above the maximum throws
 * IllegalArgumentException.
 */
fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

infix fun Int.downTo(to: Int): IntProgression {
    // Step -1, so 5 downTo 2 yields 5, 4, 3, 2.
    return IntProgression.fromClosedRange(this, to, -1)
}

infix fun Int.until(to: Int): IntRange {
    // Excludes to, e.g. 0 until 3 is 0..2; at Int.MIN_VALUE, to - 1 would overflow, so EMPTY is
    // returned instead.
    return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)
}

fun maxOf(a: Int, b: Int): Int {
    return if (a >= b) a else b
}

fun maxOf(a: Long, b: Long): Long {
    return if (a >= b) a else b
}
fun minOf(a: Int, b: Int): Int {
    return if (a <= b) a else b
}

fun minOf(a: Long, b: Long): Long {
    return if (a <= b) a else b
}
