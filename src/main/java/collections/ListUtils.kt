package collections

object ListUtils {
    // An empty or one-element list becomes the compact read-only form; others are returned as they are.
    fun <T> toReadOnlyList(list: List<T>): List<T> = when (list.size) {
        0 -> emptyList()
        1 -> listOf(list[0])
        else -> list
    }
}
