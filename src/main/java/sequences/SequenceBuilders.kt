package sequences

/**
 * An iterator can be walked only once, so a second iteration throws instead of silently yielding
 * nothing.
 */
internal fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

/**
 * If this sequence is marked to be constrained to one-shot iteration returns it as is,
 * otherwise wraps this sequence to make any iteration of the wrapper sequence constrained to only one-shot iteration.
 */
internal fun <T> Sequence<T>.constrainOnce(): Sequence<T> =
    if (this is OnceSequence<T>) this else OnceSequence(this)
