/*
 * Checks how three exercises judge answers: typed translation, word tiles and speech. Each one
 * runs on a bare Host activity that implements every exercise's listener and keeps the last
 * verdict or score. Before each check, show stores the expression to test, resets the verdict, and
 * attaches the fragment synchronously.
 */
package app.lesson2

import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.billing.ViewIds
import app.model.Expression
import app.progress.getSettings
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The checks the exercises make on an answer, each exercise shown on a plain host that keeps what it reports. */
@RunWith(RobolectricTestRunner::class)
class AnswerRulesTest {
    class Host : AppCompatActivity(), TranslateFragment.Listener, AudioWordsFragment2.AudioWordsListener,
        RecognitionFragment.OnRecoFragmentInteraction {
        /**
         * This stays null until an exercise reports, so a check that never reports returns null
         * rather than a stale verdict.
         */
        var wrong: Boolean? = null
        /**
         * The score stays -1 until the recognition fragment calls onAnswer.
         */
        var score = -1
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = R.id.container_lower_fragments })
        }
        override fun onResult2(boolean: Boolean, expressionUserWrote: String) { wrong = boolean }
        override fun onSkipRequested() {}
        override fun onAnswerChecked(isError: Boolean, chosenAnswer: String) { wrong = isError }
        override fun onSkip() {}
        override fun onAnswer(score: Int, result: String, skipRecognition: Boolean) { this.score = score }
    }

    /**
     * Being lazy, the host creates the user once, on first use, before the activity starts.
     */
    private val host by lazy { TestApp.newUser(); Robolectric.buildActivity(Host::class.java).setup().get() }

    private fun show(targets: String, fragment: () -> Fragment): Fragment {
        getSettings(host).setPurchaseInfo(Expression().apply {
            // Alternatives are separated by ";" and the first one also serves as the main target.
            targetExpressions = targets; targetExpression = targets.substringBefore(";")
            sourceExpression = "x"; sourceLanguage = "english"; targetLanguage = "spanish"
        })
        host.wrong = null
        val f = fragment()
        // commitNow, followed by idling, makes the fragment's views exist before the test looks
        // them up.
        host.supportFragmentManager.beginTransaction().replace(R.id.container_lower_fragments, f).commitNow()
        TestApp.idle()
        return f
    }

    private fun typed(targets: String, answer: String): Boolean? {
        val f = show(targets) { TranslateFragment.newInstance(false, "revision", "unit_written") }
        f.requireView().findViewById<EditText>(ViewIds.answerInput).setText(answer)
        f.requireView().findViewById<android.view.View>(ViewIds.checkButton).performClick()
        return host.wrong
    }

    private fun tiles(targets: String, others: String, words: List<String>): Boolean? {
        val f = show(targets) { AudioWordsFragment2.newInstance(false, "revision", others, "normal") }
        val list = f.requireView().findViewById<RecyclerView>(ViewIds.rawWordsRecycler)
        // Every cell must already be laid out, because the lookup by adapter position fails on any
        // cell that is not.
        val cells = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        for (word in words) {
            cells.first { it.findViewById<TextView>(R.id.ui_learning_word)?.text == word }.performClick()
            TestApp.idle()
        }
        // After the chosen words are tapped, the last cell is clicked, and that click produces the
        // verdict.
        cells.last().performClick()
        return host.wrong
    }

    private fun spoken(targets: String, heard: String): Int {
        val f = show(targets) { RecognitionFragment.createInstance(false) }
        f.requireView().findViewById<android.view.View>(ViewIds.recordButton)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(heard)) })
        TestApp.idle()
        return host.score
    }

    @Test
    fun tileAnswerMatchesAnyAlternativeInOrder() {
        // Either alternative matches when its words are picked in order; the right words in
        // reverse order are wrong, and an empty pick is wrong.
        assertEquals(false, tiles("buenos días;buen día", "buen día", listOf("buenos", "días")))
        assertEquals(false, tiles("buenos días;buen día", "buen día", listOf("buen", "día")))
        assertEquals(true, tiles("buenos días;buen día", "buen día", listOf("días", "buenos")))
        assertEquals(true, tiles("buenos días", "", listOf()))
    }

    @Test
    fun typedAnswerIgnoresCaseAccentsApostrophesButNotOtherLetters() {
        // Case, accents and apostrophes are ignored, so "L eau" and "de leau" match, but different
        // words do not.
        assertEquals(false, typed("l'eau;de l'eau", "L eau"))
        assertEquals(false, typed("l'eau;de l'eau", "de leau"))
        assertEquals(true, typed("l'eau;de l'eau", "du pain"))
        assertEquals(true, typed("l'eau", ""))
        // non-Latin scripts are compared on their own letters
        assertEquals(false, typed("καλημέρα", "Καλημερα"))
        assertEquals(true, typed("καλημέρα", "καληνύχτα"))
    }

    @Test
    fun speechScoreIsExactAllWordsOrFraction() {
        // An exact match with any alternative, ignoring case, scores 200, and all the words in
        // another order score 100. Otherwise the score is the matched share times 100, with the
        // fraction dropped: 2 of 3 words gives 66 and 1 of 2 gives 50.
        assertEquals(200, spoken("je suis ici;je suis là", "Je suis ici"))
        assertEquals(100, spoken("je suis ici", "ici je suis"))
        assertEquals(66, spoken("je suis ici", "je suis"))
        assertEquals(50, spoken("привет мир", "привет"))
    }
}
