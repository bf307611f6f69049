package sequences

import collections.ListUtils

internal fun <T> Sequence<T>.asIterable(): Iterable<T> {
    return object : Iterable<T> {
        /**
         * Each iterator() call iterates the sequence again. A once-only sequence throws on the
         * second call.
         */
        override fun iterator(): Iterator<T> = this@asIterable.iterator()
    }
}

/**
 * Appends all elements to the given [destination] collection.
 */
internal fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    // This consumes the whole sequence, so an infinite sequence never returns.
    for (item in this) destination.add(item)
    return destination
}

internal fun <T> Sequence<T>.toSequenceList(): List<T> {
    // All elements are collected into a new ArrayList, which is then passed to
    // ListUtils.toReadOnlyList.
    return ListUtils.toReadOnlyList(toArrayList())
}

/**
 * Returns a [ArrayList] containing all elements.
 *
 * The operation is _terminal_.
 */
internal fun <T> Sequence<T>.toArrayList(): MutableList<T> = toCollection(ArrayList<T>())
