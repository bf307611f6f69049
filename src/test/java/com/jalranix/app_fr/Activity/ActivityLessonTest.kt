/*
 * Drives Activity_Lesson through its real views under Robolectric and then checks the users and
 * user_units tables by SQL. Helpers find the exercise fragment in the lower container, answer it
 * right or wrong by clicking tiles or typing, and repeat until the full-screen end view is
 * visible. Tests start either from the home screen's buttons or from an Intent built by
 * lessonIntent. leaveEnd then clicks through the end screens until the lesson requests another
 * activity. Each click is followed by TestApp.idle() before the next lookup.
 */
package com.jalranix.app_fr.Activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.billing.ViewIds
import app.lesson2.AskFragment
import app.lesson2.AudioPracticeFragment
import app.lesson2.RecognitionFragment
import app.lesson2.RememberFragment
import app.lesson2.ResponseFragment
import app.progress.LessonDatabase
import app.progress.getSettings
import com.jalranix.app_fr.Fragments.Learning.TranslateWordsFragment
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class ActivityLessonTest {
    /**
     * Set by each test before any helper runs; a helper used earlier throws because the property
     * is lateinit.
     */
    private lateinit var lesson: Activity_Lesson

    /**
     * Null when no fragment is attached to the lower container.
     */
    private fun lower(): Fragment? = lesson.supportFragmentManager.findFragmentById(R.id.container_lower_fragments)
    /**
     * Searches only the exercise fragment's view tree, so an id that also exists on an end screen
     * resolves to the exercise's copy.
     */
    private fun <T : View> view(id: Int): T = lower()!!.requireView().findViewById(id)
    /**
     * The expected answer of the exercise on screen, read from settings at the time of the call.
     */
    private fun target() = getSettings(lesson).expression.targetExpression
    private fun click(id: Int) { view<View>(id).performClick(); TestApp.idle() }

    /**
     * Returns column 0 of every row as strings. moveToNext comes before each read because the
     * cursor starts before the first row, and an empty result gives an empty list since 1..0 is
     * empty.
     */
    private fun query(sql: String) = LessonDatabase.getOrCreate(TestApp.context).readableDatabase.rawQuery(sql, null).use {
        (1..it.count).map { _ -> it.moveToNext(); it.getString(0) } }

    /** Answers the exercise on screen (right or wrong) through its own views, or steps over a card. */
    private fun answer(right: Boolean) {
        // Remember and Response cards only continue, whatever right says; Ask uses its know and
        // don't-know buttons.
        when (val f = lower()) {
            is RememberFragment -> click(R.id.remember_words_continue)
            is ResponseFragment -> click(ViewIds.continueButton)
            is AskFragment -> click(if (right) ViewIds.knowButton else ViewIds.dontKnowButton)
            is TranslateWordsFragment -> {
                val tiles = f.requireView().findViewById<RecyclerView>(R.id.rawWordsRV)
                // Recomputed after every tap so it sees the rebound views; the !! needs a bound
                // holder at every adapter position.
                fun cells() = (0 until tiles.adapter!!.itemCount).map { tiles.findViewHolderForAdapterPosition(it)!!.itemView }
                fun word(cell: View) = cell.findViewById<TextView>(R.id.ui_learning_word)?.text?.toString()
                val words = target().split(" ")
                // Right taps the target's words in order. Wrong taps just one tile whose word
                // differs from the target's first word: for target "a b" it taps the first tile
                // not reading "a". mapNotNull drops cells without a word view, and first throws if
                // every tile reads words[0].
                for (w in if (right) words else listOf(cells().mapNotNull { word(it) }.first { it != words[0] })) {
                    cells().first { word(it) == w }.performClick(); TestApp.idle()
                }
                // The last adapter cell is tapped after the words.
                cells().last().performClick(); TestApp.idle()
            }
            is AudioPracticeFragment -> {
                // A right answer types the target exactly.
                view<EditText>(R.id.ui_et_phrase_solo).setText(if (right) target() else "nada")
                click(R.id.ui_btn_check)
            }
            else -> throw AssertionError("exercise $f")
        }
    }

    /** Plays until the lesson's end screen, answering wrong the first time each expression is asked. */
    private fun playToEnd(): Int {
        val missed = HashSet<String>()
        var steps = 0
        // Stops when the end view is visible or after 80 answers, so a lesson that never ends
        // fails on the assertions instead of looping.
        while (lesson.findViewById<View>(ViewIds.ui_fl_full_screen).visibility != View.VISIBLE && steps++ < 80) {
            val f = lower()
            // HashSet.add returns true only the first time, so a new expression is answered wrong
            // and its replay right. With 4 expressions, missed ends at 4.
            answer(f is RememberFragment || f is ResponseFragment || !missed.add(target()))
        }
        return missed.size
    }

    /**
     * Presses start and then the lesson button on home, and returns the intent home started; the
     * !! fails if none was started.
     */
    private fun startFromHome(): Intent {
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        home.findViewById<View>(R.id.start_button).performClick(); TestApp.idle()
        home.findViewById<View>(R.id.btn_start_lesson_prog).performClick(); TestApp.idle()
        return TestApp.next(home)!!
    }

    /** Leaves the end screens by their "next"/"skip" buttons; returns the screen opened. */
    private fun leaveEnd(): String {
        // The list order sets which shown button is clicked when several are visible.
        val ids = listOf(ViewIds.ui_bt_fail_back, ViewIds.lotteryButton, ViewIds.winningsSkipButton, ViewIds.endNextButton, ViewIds.scoreNextButton,
            ViewIds.knowledgeCardNextButton, ViewIds.cultureCardButton, ViewIds.continueButton)
        // Up to six rounds; the return inside let leaves leaveEnd with the started class name, and
        // "" means nothing was started.
        repeat(6) {
            TestApp.next(lesson)?.let { return it.component!!.className }
            ids.map { lesson.findViewById<View>(it) }.firstOrNull { it != null && it.isShown }?.performClick()
            TestApp.idle()
        }
        return ""
    }

    /**
     * levelIndex is always 1; unit, difficulty and views default to 1, 1 and 0.
     */
    private fun lessonIntent(type: String, unit: Int = 1, difficulty: Int = 1, views: Int = 0) = Intent()
        .putExtra("levelIndex", 1).putExtra("unitIndex", unit).putExtra("lessonType", type)
        .putExtra("difficulty", difficulty).putExtra("unitViewsNb", views)

    /**
     * Starts a fresh home each call, so the value reflects what is stored at that moment.
     */
    private fun homeProgress() = TestApp.start(Activity_Main_Minimal::class.java)
        .findViewById<TextView>(R.id.tv_home_quest_prog_value).text.toString()

    @Test
    fun writtenUnitFromHomeSavesKmsAndViews() {
        TestApp.newUser()
        assertEquals("0%", homeProgress())
        val intent = startFromHome()
        assertEquals("unit_written", intent.getStringExtra("lessonType"))
        lesson = TestApp.start(Activity_Lesson::class.java, intent)
        // each of the 4 expressions is missed once, replayed and then answered right: one km a right answer
        assertEquals(4, playToEnd())
        // a tap on the end screen, over the last answer's "Continuer" left beneath it, does not finish the lesson again
        TestApp.tap(lesson, view(ViewIds.continueButton)); TestApp.idle()
        // doneKms is 4, and only one user row exists.
        assertEquals(listOf("4"), query("SELECT doneKms FROM users"))
        // "1:1" is one user_units row, for unit 1 with viewsNb 1.
        assertEquals(listOf("1:1"), query("SELECT unitIndex||':'||viewsNb FROM user_units"))
        assertEquals(Activity_Main_Minimal::class.java.name, leaveEnd())
        assertTrue(homeProgress() != "0%")
    }

    @Test
    fun audioUnitIsADictationOfTheExpressionsSound() {
        TestApp.newUser()
        lesson = TestApp.start(Activity_Lesson::class.java, lessonIntent("unit_audio"))
        // An audio unit opens on the dictation fragment, which the helper answers by typing.
        assertTrue(lower() is AudioPracticeFragment)
        assertEquals(4, playToEnd())
        assertEquals(listOf("1:1"), query("SELECT unitIndex||':'||viewsNb FROM user_units"))
        // the end screen made again on rotation saves nothing twice
        lesson.recreate(); TestApp.idle()
        // After recreate there is still exactly one user_units row and doneKms stays 4.
        assertEquals(listOf("1:1"), query("SELECT unitIndex||':'||viewsNb FROM user_units"))
        assertEquals(listOf("4"), query("SELECT doneKms FROM users"))
    }

    @Test
    fun oralUnitScoresTheRecognizersResultAndItsError() {
        TestApp.newUser()
        // RECORD_AUDIO is granted before the lesson starts.
        shadowOf(TestApp.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        lesson = TestApp.start(Activity_Lesson::class.java, lessonIntent("unit_oral"))
        // Presses record by an ACTION_DOWN touch and makes the latest recognizer report ready,
        // which must show the stop button. It then delivers the given result, after which a
        // ResponseFragment must be on screen with no popup.
        fun speak(result: (org.robolectric.shadows.ShadowSpeechRecognizer) -> Unit) {
            view<View>(ViewIds.recordButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnReadyForSpeech(Bundle()); TestApp.idle()
            assertTrue(lesson.findViewById<View>(R.id.ui_bt_recording_stop).isShown)
            result(recognizer); TestApp.idle()
            assertTrue(lower() is ResponseFragment && !lesson.findViewById<View>(ViewIds.ui_popup_container).isShown)
        }
        // The recognizer returns the exact target, which scores as right.
        speak { it.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(target())) }) }
        assertTrue(view<View>(R.id.rightAnswerLayout).isShown)
        click(ViewIds.continueButton)
        // ERROR_NO_MATCH scores as a wrong answer rather than leaving the exercise open.
        speak { it.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        assertTrue(view<View>(R.id.wrongAnswerLayout).isShown)
    }

    @Test
    fun hardRecapFailsWhenTheHeartsRunOutAndSavesNothing() {
        TestApp.newUser()
        // A mid_recap_written at unit 6, difficulty 3, one view before.
        lesson = TestApp.start(Activity_Lesson::class.java, lessonIntent("mid_recap_written", 6, 3, 1))
        val hearts = listOf(ViewIds.ui_iv_life_1, ViewIds.ui_iv_life_2, ViewIds.ui_iv_life_3, ViewIds.ui_iv_life_4, ViewIds.ui_iv_life_5)
        assertEquals(3, hearts.count { lesson.findViewById<View>(it).visibility == View.VISIBLE })
        // Three wrong answers, each followed by a right one, use up the three hearts and bring up
        // the fail screen.
        repeat(3) { answer(false); answer(true) }
        assertTrue(lesson.findViewById<View>(ViewIds.ui_bt_fail_back).isShown)
        assertEquals(Activity_Main_Minimal::class.java.name, leaveEnd())
        // Concatenating the user_units count and doneKms and then taking distinct gives ["0"] only
        // when both are zero.
        assertEquals(listOf("0"), (query("SELECT count(*) FROM user_units") + query("SELECT doneKms FROM users")).distinct())
    }

    @Test
    fun abortAsksThenGoesHomeWithoutSaving() {
        TestApp.newUser()
        lesson = TestApp.start(Activity_Lesson::class.java, lessonIntent("unit_written"))
        lesson.findViewById<View>(ViewIds.ui_iv_abort).performClick(); TestApp.idle()
        lesson.findViewById<View>(ViewIds.yesButton).performClick(); TestApp.idle()
        // Confirming the abort requests the home activity directly.
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(lesson)!!.component!!.className)
        assertEquals(listOf("0"), query("SELECT count(*) FROM user_units"))
    }
}
