/*
 * Returns one of three fixed town-guide tips, picked by a 1-based number.
 */
package app.guide

import app.model.Language
import java.util.ArrayList

/**
 * Guide overview.
 */
object TownGuide {

    /**
     * experienceIndex is 1-based: 1 gives the first tip and 3 the last, while 0 or anything above
     * 3 throws IndexOutOfBoundsException.
     */
    fun getTip(oCurLangSystem: Language, levelInt: Int, experienceIndex: Int): String {
        return getTips(oCurLangSystem, levelInt)[experienceIndex - 1]
    }

    /**
     * language and levelInt are not read, so every call builds the same three tips.
     */
    private fun getTips(language: Language, levelInt: Int): ArrayList<String> {
        val tips = ArrayList<String>()

        tips.add("What to do? All The Things you can Do in Town")
        tips.add("Where & What To eat? Best food, Best Spots")
        tips.add("Where to Stay? The Best places in Town.")

        return tips
    }
}
