/*
 * Checks the word-tile exercise on the French-source sample course. The test plays into a lesson,
 * reads the tiles offered, and then submits typed answers to fresh TranslateWordsFragment2
 * instances, reading back the verdict each answer gets.
 */
package app.lesson

import app.model.Expression
import app.progress.getSettings
import com.jalranix.app_fr.Activity.Kids
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR") // the French-source sample course
class TranslateWordsFragment2Test {
    @Test
    fun tilesHoldEachLessonWordOnceAndAnAnswerMatchesAnyAlternative() {
        TestApp.newUser("french", "english")
        Kids.start(10)
        Kids.play(2) { null }
        // "in" is kept although "drink" holds it
        assertEquals(listOf("English", "I", "London", "drink", "eat", "in", "live", "speak"), Kids.tiles().sorted())

        val lesson = Kids.lesson
        val results = listOf("L'eau", "l eau", "water", "water l eau", "").map {
            // Before each answer, an expression with the alternatives "l'eau" and "water" is
            // stored through setPurchaseInfo, and a new fragment replaces the previous one.
            getSettings(lesson).setPurchaseInfo(Expression().apply { targetExpressions = "l'eau;water"; sourceExpression = "de l'eau" })
            lesson.supportFragmentManager.beginTransaction()
                .replace(R.id.container_lower_fragments, TranslateWordsFragment2.newInstance(false, "learning", "L'eau l eau water")).commitNow()
            Kids.answer(it)
        }
        // "L'eau" and "l eau" match the first alternative and "water" matches the second. A mix of
        // both alternatives is rejected, and so is an empty answer.
        assertEquals(listOf("Bonne réponse", "Bonne réponse", "Bonne réponse", "Mauvaise réponse", "Mauvaise réponse"), results)
    }
}
