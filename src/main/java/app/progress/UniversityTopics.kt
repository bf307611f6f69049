/*
 * Returns a study-abroad heading by course name and 1-based position. topicsFor builds a fixed
 * list per course whose first entry is the same general heading, followed by one heading per
 * country for that course, and topicAt picks one entry from it.
 */
package app.progress

import app.model.Language

object UniversityTopics {

    private fun topicsFor(language: Language): ArrayList<String> {
        // Matching on courseName is exact; an unknown course gets a one-element list, so only
        // position 1 is in range for it.
        return when (language.courseName) {
            "spanish" -> arrayListOf(
                "Why is Studying Abroad so great?",
                "Our Selection Of Universities In Spain",
                "Our Selection Of Universities In South America"
            )
            "english" -> arrayListOf(
                "Why is Studying Abroad so great?",
                "Our Selection of Universities In United Kingdom",
                "Our Selection of Universities In The US",
                "Our Selection of Universities In Canada",
                "Our Selection of Universities In Australia"
            )
            "french" -> arrayListOf(
                "Why is Studying Abroad so great?",
                "Our Selection of Universities in France"
            )
            "german" -> arrayListOf(
                "Why is Studying Abroad so great?",
                "Our Selection Of Universities In Germany",
                "Our Selection Of Universities In Austria"
            )
            "japanese" -> arrayListOf(
                "Why is Studying Abroad so great?",
                "Our Selection Of Universities In Japan"
            )
            "chinese" -> arrayListOf(
                "Why is Studying Abroad so great?",
                "Our Selection Of Universities In China"
            )
            "italian" -> arrayListOf(
                "Why is Studying Abroad so great?",
                "Our Selection Of Universities In Italy"
            )
            else -> arrayListOf("")
        }
    }

    fun topicAt(language: Language, index: Int, experienceIndex: Int): String {
        val topics = topicsFor(language)
        // Positions are 1-based: for "english", 3 gives the US heading, while 0 or 6 throws
        // IndexOutOfBoundsException.
        return topics[experienceIndex - 1]
    }
}
