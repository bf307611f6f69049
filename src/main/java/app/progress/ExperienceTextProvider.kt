/*
 * Returns one of four fixed English experience names by 1-based index. The language and course
 * arguments are accepted but never change the list.
 */
package app.progress

import app.model.Language

/**
 * Provides experience names.
 */
internal object ExperienceTextProvider {
    private fun getExperienceNames(langSystem: Language, courseIndex: Int): ArrayList<String> {
        return arrayListOf(
            "Eat with Hungry Locals that Know the Best Spots!",
            "Visit the city with the most Passionate Locals",
            "Party Around with the Most Trendy Locals",
            "Go Off The Beaten Track"
        )
    }

    /**
     * @param experienceIndex 1-based experience index
     */
    fun getExperienceName(oCurLangSystem: Language, courseIndex: Int, experienceIndex: Int): String {
        // Converts from 1-based to 0-based: index 1 gives the first name and 4 gives "Go Off The
        // Beaten Track". An index of 0 or 5 throws IndexOutOfBoundsException.
        return getExperienceNames(oCurLangSystem, courseIndex)[experienceIndex - 1]
    }
}
