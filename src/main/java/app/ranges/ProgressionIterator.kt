/*
 * Yields values from start toward end in steps of step, with end as the last value.
 */
package app.ranges

import java.util.NoSuchElementException

internal class ProgressionIterator(start: Int, private val end: Int, private val step: Int) :
    IntIterator() {

    /**
     * False when the step points away from end, e.g. start 5, end 1, step 1, so hasNext is false
     * at once.
     */
    private var remaining = if (step > 0) start <= end else start >= end
    private var next = if (remaining) start else end

    override fun hasNext(): Boolean {
        return remaining
    }

    override fun nextInt(): Int {
        val value = next
        // Reaching end is the only stop, so end must lie a whole number of steps from start, e.g.
        // 1, 3, 5 for start 1, end 5, step 2; a call after the last value throws.
        if (value == end) {
            if (!remaining)
                throw NoSuchElementException()
            remaining = false
        } else {
            next += step
        }
        return value
    }
}
