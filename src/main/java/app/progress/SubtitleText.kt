/*
 * Maps a course index to a fixed English subtitle through a when chain. Any other index, including
 * 0 and negatives, gets an empty string.
 */
package app.progress

/**
 * Provides the subtitle text for an index from 1 to 4.
 */
internal object SubtitleText {
    fun getSubtitle(courseIndex: Int): String {
        return when {
            courseIndex == 1 -> "Go on a language trip to Learn even Faster!"
            courseIndex == 2 -> "Spend a year Abroad, and Become Fluent"
            courseIndex == 3 -> "Learn Spanish & Flamenco Dance in Madrid"
            courseIndex == 4 -> "Learn Spanish & Surf in Costa Rica"
            else -> ""
        }
    }
}
