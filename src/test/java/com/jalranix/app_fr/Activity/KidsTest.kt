/*
 * Robolectric tests of the kids screens, driven through the Kids object, which plays a
 * KidsLessonActivity the way a child taps through it. Kids.start opens a lesson with the
 * dashboard's extras, stores it in the shared lesson property and presses start; every other
 * helper reads that property, so start must come first. play looks at the fragments in the full
 * and lower containers on each turn, answers or continues, and builds a trail of labels that tests
 * compare with the expected screen order. answer picks word tiles by their text and submits them,
 * and views reads the stored view counts of a unit. KidsTest covers the dashboard, the one-time
 * saving of progress, the learning order, hard-mode hearts and abort, and the description popup.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.ViewIds
import app.fragments.WebViewFragment
import app.lesson.EndLessonFragment
import app.lesson.RememberFragment
import app.lesson.ResponseFragment
import app.lesson.TranslateWordsFragment2
import app.lesson2.AskFragment
import app.lesson2.ReturnRemarkFragment
import app.model.Expression
import app.progress.UserUnitRepository
import app.progress.getDatabase
import app.progress.UserRepository
import app.progress.getSettings
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives a kids lesson through its own screens, as a child would. */
object Kids {
    /**
     * Only start sets this property; any helper called before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lesson: KidsLessonActivity

    /** Starts the lesson as the kids dashboard does (other extras as a host may send them) and presses start. */
    fun start(unit: Int, difficulty: Int = 1): KidsLessonActivity {
        // unitViewsNb is always 0 here, as the dashboard sends it, whatever the unit was viewed
        // before.
        val intent = Intent().putExtra("levelIndex", 1).putExtra("unitIndex", unit).putExtra("lessonType", "unit_written")
            .putExtra("difficulty", difficulty).putExtra("unitViewsNb", 0)
        lesson = TestApp.start(KidsLessonActivity::class.java, intent)
        // The title is expected in the French form "Leçon <unit>".
        assertEquals("Leçon $unit", lesson.findViewById<TextView>(R.id.ui_tv_lesson_title).text)
        click(lesson.findViewById(ViewIds.ui_bt_start_lesson))
        return lesson
    }

    /**
     * A missing view fails the test with a NullPointerException; the idle lets the click's posted
     * work finish.
     */
    fun click(view: View?) { view!!.performClick(); TestApp.idle() }

    /**
     * This is null when nothing sits in the lower container.
     */
    fun lower() = lesson.supportFragmentManager.findFragmentById(R.id.container_lower_fragments)

    /** The texts of the word tiles shown. */
    fun tiles(): List<String> {
        val list = lower()!!.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewAllWords)
        // The last cell of the list is not a word tile, so it is left out here; answer taps it to
        // submit. Each tile is scrolled into view before its text is read.
        return (0 until list.adapter!!.itemCount - 1).map { cell(list, it).findViewById<TextView>(R.id.ui_learning_word).text.toString() }
    }

    private fun cell(list: RecyclerView, position: Int): View {
        // Scrolling and idling first makes sure the row is bound before its holder is looked up.
        list.scrollToPosition(position); TestApp.idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the tiles spelling [answer] (tiles carry no "?" or "!"), then the next cell; returns the title of the answer screen. */
    fun answer(answer: String): String {
        val list = lower()!!.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewAllWords)
        val words = tiles()
        // Question and exclamation marks are removed and the rest is split on spaces, so "uno
        // dos!" taps the tiles "uno" then "dos". An empty answer taps no tile. A repeated word
        // taps the same first matching tile, and a word with no tile gives index -1, whose missing
        // holder fails the test.
        answer.replace("?", "").replace("!", "").split(" ").filter { it.isNotEmpty() }.forEach { click(cell(list, words.indexOf(it))) }
        // The cell just after the tiles, at position words.size, submits the answer.
        click(cell(list, words.size))
        // The cast fails with a ClassCastException if submitting did not lead to a
        // ResponseFragment.
        return (lower() as ResponseFragment).requireView().findViewById<TextView>(ViewIds.resultTitle).text.toString()
    }

    /** Goes through the screens until the end, the fail popup or [steps] screens, answering each with [reply] (null: a miss). */
    fun play(steps: Int = 80, reply: (Expression) -> String?): List<String> {
        val trail = ArrayList<String>()
        // Each turn handles one screen; a return inside the when leaves play at once with the
        // trail plus "End" or "Fail".
        repeat(steps) {
            val full = lesson.supportFragmentManager.findFragmentById(R.id.container_full_fragments)
            // The expression is read again from settings on each turn, so labels and replies
            // follow the current item.
            val expression = getSettings(lesson).getExpression()
            when {
                // The end and fail checks come first because they stop the walk. The middle screen
                // in the full container is checked before the lower fragments.
                full is EndLessonFragment -> return trail + "End"
                lesson.findViewById<View>(ViewIds.ui_bt_fail_back) != null -> return trail + "Fail"
                full is ReturnRemarkFragment -> { trail += "Middle"; click(full.requireView().findViewById(ViewIds.continueButton)) }
                lower() is RememberFragment -> { trail += "Remember ${expression.targetExpression}"; click(lower()!!.requireView().findViewById(ViewIds.nextButton)) }
                // A null reply becomes an empty answer, which submits no tiles and counts as a
                // miss.
                lower() is TranslateWordsFragment2 -> { trail += "Tiles ${expression.targetExpression}"; answer(reply(expression) ?: "") }
                lower() is ResponseFragment -> {
                    val title = lower()!!.requireView().findViewById<TextView>(ViewIds.resultTitle).text
                    // Only the exact French title "Bonne réponse" counts as Right; any other title
                    // is recorded as Wrong.
                    trail += if (title == "Bonne réponse") "Right" else "Wrong"
                    click(lower()!!.requireView().findViewById(ViewIds.continueButton))
                }
                lower() is AskFragment -> {
                    trail += "Ask ${expression.targetExpression}"
                    val know = reply(expression) != null
                    // On a miss, the don't-know button is pressed first; the know button is
                    // pressed in every case.
                    if (!know) click(lower()!!.requireView().findViewById(ViewIds.dontKnowButton))
                    click(lower()!!.requireView().findViewById(ViewIds.knowButton))
                }
                else -> throw AssertionError("no screen after $trail")
            }
        }
        // When the step limit runs out first, the trail is returned without an "End" or "Fail"
        // mark.
        return trail
    }

    /** The viewsNb of each user_units row of the unit. */
    fun views(unit: Int): List<Int> = getDatabase(TestApp.context).readableDatabase
        .rawQuery("SELECT viewsNb FROM user_units WHERE unitIndex = ?", arrayOf(unit.toString())).use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
        }
}

@RunWith(RobolectricTestRunner::class)
class KidsTest {
    private fun nextScreen(activity: android.app.Activity) = TestApp.next(activity)?.component?.className

    @Test
    fun dashboardMarksDoneUnitsAndOpensTheTappedOne() {
        TestApp.newUser()
        UserUnitRepository(TestApp.context).addUserUnit("english", "spanish", 1)
        val dashboard = TestApp.start(Activity_Kids_Dashboard::class.java)
        val list = dashboard.findViewById<RecyclerView>(ViewIds.recyclerLessons)
        // The unit number is passed straight in as the adapter position.
        fun bubble(unit: Int) = list.findViewHolderForAdapterPosition(unit)!!.itemView
        fun circle(unit: Int) = shadowOf(bubble(unit).findViewById<ImageView>(R.id.ui_iv_lesson_circle).drawable).createdFromResId
        // Units 1 to 3 each show a different circle drawable, and only unit 1 was recorded as
        // done.
        assertEquals(listOf(R.drawable.circle_inner_pink, R.drawable.bg_units_video, R.drawable.bg_filter_image_circle), (1..3).map { circle(it) })
        Kids.click(bubble(2))
        val lesson = TestApp.next(dashboard)!!
        assertEquals(KidsLessonActivity::class.java.name, lesson.component!!.className)
        assertEquals(2, lesson.getIntExtra("unitIndex", 0))
        assertEquals("unit_written", lesson.getStringExtra("lessonType"))
    }

    @Test
    fun aLessonPlayedToItsEndSavesTheUserAndItsUnitOnce() {
        // The user starts with 7 kms, so the 11 checked later comes from the lesson's right
        // answers.
        TestApp.newUser().doneKms = 7
        Kids.start(1)
        // Answering every screen with the expected expression plays the lesson through to its end
        // screen.
        assertEquals("End", Kids.play { it.targetExpression }.last())
        // This reads the first users row; lotteryData is JSON, and the check is whether it has a
        // key for the current offer's course code.
        val user = getDatabase(TestApp.context).readableDatabase
            .rawQuery("SELECT curUnitIndex, curLevelIndex, doneKms, lotteryData FROM users", null)
            .use { it.moveToFirst(); listOf(it.getInt(0), it.getInt(1), it.getInt(2), JSONObject(it.getString(3)).has(getSettings(TestApp.context).resolveOffer().courseCode)) }
        // unit and level reached, kms (one a right answer), the course's lottery score
        assertEquals(listOf(1, 1, 11, true), user)
        // One play leaves a single user_units row for unit 1 with one view.
        assertEquals(listOf(1), Kids.views(1))
        // The end screen's next button returns to the kids dashboard after unit 1.
        Kids.click(Kids.lesson.findViewById(ViewIds.nextButton))
        assertEquals(Activity_Kids_Dashboard::class.java.name, nextScreen(Kids.lesson))
        // played again from the dashboard (which always sends unitViewsNb 0): its row counts two views
        Kids.start(1)
        Kids.play { it.targetExpression }
        assertEquals(listOf(2), Kids.views(1))
        // the end screen made again on rotation saves nothing twice
        val kms = UserRepository(TestApp.context).getAllUsers()[0].doneKms
        Kids.lesson.recreate(); TestApp.idle()
        assertEquals(listOf(2), Kids.views(1))
        assertEquals(kms, UserRepository(TestApp.context).getAllUsers()[0].doneKms)
        // the level's last unit leads home
        Kids.start(12)
        assertEquals("End", Kids.play { it.targetExpression }.last())
        Kids.click(Kids.lesson.findViewById(ViewIds.nextButton))
        assertEquals(Activity_Main_Minimal::class.java.name, nextScreen(Kids.lesson))
    }

    @Test
    fun learningGoesByGroupsReplaysMissesThenRevisesWithAsk() {
        TestApp.newUser()
        Kids.start(4)
        // This counts how many times each screen label has come up, so a reply can miss only the
        // first time.
        val seen = HashMap<String, Int>()
        // misses "uno" and "dos" once in learning, "tres" once in revision
        val trail = Kids.play { e ->
            val screen = (if (Kids.lower() is AskFragment) "Ask " else "Tiles ") + e.targetExpression
            // merge returns the new count, so "Tiles uno" gets null (a miss) when first seen and
            // "uno" the second time. The same holds for "Tiles dos" and "Ask tres"; every other
            // screen gets the right answer.
            e.targetExpression.takeUnless { seen.merge(screen, 1, Int::plus) == 1 && screen in listOf("Tiles uno", "Tiles dos", "Ask tres") }
        }
        // The words are shown two at a time, and a group's misses are asked again right after it.
        // "Middle" separates learning from the Ask revision, and the missed "Ask tres" comes back
        // just before the end.
        assertEquals(listOf(
            "Remember uno", "Remember dos", "Tiles uno", "Wrong", "Tiles dos", "Wrong", "Tiles uno", "Right", "Tiles dos", "Right",
            "Remember tres", "Remember cuatro", "Tiles tres", "Right", "Tiles cuatro", "Right", "Middle",
            "Ask uno", "Tiles uno", "Right", "Ask dos", "Tiles dos", "Right", "Ask tres", "Ask cuatro", "Tiles cuatro", "Right",
            "Ask tres", "Tiles tres", "Right", "End"), trail)
    }

    @Test
    fun hardModeFailsOnItsLastHeartAndAbortAsksFirst() {
        TestApp.newUser()
        // Difficulty 3 shows three of the five hearts, life_3 to life_5.
        Kids.start(1, difficulty = 3)
        val hearts = listOf(R.id.ui_iv_life_1, R.id.ui_iv_life_2, R.id.ui_iv_life_3, R.id.ui_iv_life_4, R.id.ui_iv_life_5)
        assertEquals(listOf(false, false, true, true, true), hearts.map { Kids.lesson.findViewById<View>(it).visibility == View.VISIBLE })
        // Every answer is missed until the fail popup appears.
        assertEquals("Fail", Kids.play { null }.last())
        assertEquals(listOf(R.drawable.heart, R.drawable.heart, R.drawable.heart), hearts.drop(2).map { shadowOf(Kids.lesson.findViewById<ImageView>(it).drawable).createdFromResId })
        Kids.click(Kids.lesson.findViewById(ViewIds.ui_bt_fail_back))
        assertEquals(Activity_Kids_Dashboard::class.java.name, nextScreen(Kids.lesson))
        // A failed lesson stores no user_units row for its unit.
        assertEquals(listOf<Int>(), Kids.views(1))

        Kids.start(2)
        // Abort asks for confirmation first. "No" closes the dialog and starts nothing; "yes" goes
        // back to the dashboard and saves no row for unit 2.
        Kids.click(Kids.lesson.findViewById(ViewIds.ui_iv_abort))
        Kids.click(Kids.lesson.findViewById(ViewIds.noButton))
        assertNull(Kids.lesson.findViewById(ViewIds.yesButton))
        assertNull(TestApp.next(Kids.lesson))
        Kids.click(Kids.lesson.findViewById(ViewIds.ui_iv_abort))
        Kids.click(Kids.lesson.findViewById(ViewIds.yesButton))
        assertEquals(Activity_Kids_Dashboard::class.java.name, nextScreen(Kids.lesson))
        assertEquals(listOf<Int>(), Kids.views(2))
    }

    @Test
    fun descriptionShowsTheBookingPageInItsPopup() {
        TestApp.newUser()
        // The ActivityController allows recreate() below; the popup has to survive that rotation.
        val screen = Robolectric.buildActivity(Activity_Kids_Description::class.java, Intent(TestApp.context, Activity_Kids_Description::class.java)).setup()
        val description = screen.get()
        val list = description.findViewById<RecyclerView>(ViewIds.recyclerDescription)
        list.scrollToPosition(4); TestApp.idle()
        // The offers button in row 4 opens a WebViewFragment in the popup container and makes the
        // popup layout visible.
        Kids.click(list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById(R.id.ui_bt_to_offers2))
        assertTrue(description.supportFragmentManager.findFragmentById(R.id.ui_popup_container) is WebViewFragment)
        assertEquals(View.VISIBLE, description.findViewById<View>(ViewIds.layoutPopup).visibility)
        // made again after a rotation, the popup loads the same page
        val page = { shadowOf(screen.get().findViewById<WebView>(ViewIds.webView)).lastLoadedUrl }
        assertEquals("https://booking.example/group-english-class", page())
        screen.recreate(); TestApp.idle()
        assertEquals("https://booking.example/group-english-class", page())
    }
}
