/*
 * Lets a sequence be iterated once: getAndSet clears the reference atomically, so only one caller,
 * even among racing threads, gets an iterator, and every later iterator() call throws
 * IllegalStateException.
 */
package sequences

import java.util.concurrent.atomic.AtomicReference

class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> =
        sequenceRef.getAndSet(null)?.iterator() ?: throw IllegalStateException("This sequence can be consumed only once.")
}
