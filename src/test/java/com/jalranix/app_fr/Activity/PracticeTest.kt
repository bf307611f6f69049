/*
 * Robolectric tests of the practice screens: revision, challenge, certification, the level test
 * and the knowledge cards. The top-level helpers are internal, so other test classes in the module
 * can use them to make a user with units, collect the visible texts of a screen, click by id and
 * click list rows. Each test makes its user first, starts the screen with TestApp.start (often
 * with the Intent the previous screen sent), clicks, and checks the extras of the next started
 * Intent or settings flags. The tall screen qualifier gives lists room for many rows, so rows can
 * be looked up by position without scrolling.
 */
package com.jalranix.app_fr.Activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A new user on the course with these units done, as the lessons' end screens record them. */
internal fun userWithUnits(course: String, vararg units: Int) {
    // The level follows the course name: a course ending in "_int" gets "intermediate", any other
    // gets "beginner".
    TestApp.newUser("english", course, if (course.endsWith("_int")) "intermediate" else "beginner")
    units.forEach { UserUnitRepository(TestApp.context).addUserUnit("english", course, it) }
}

/** The texts shown under the view, in order. */
internal fun texts(view: View): List<String> = when {
    // Any view not shown, including one under a hidden parent, adds nothing. The walk is
    // depth-first in child order, blank texts are dropped, and buttons count because they are
    // TextViews.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The idle first runs pending work, so texts set by posted updates are included.
 */
internal fun texts(activity: Activity) = TestApp.idle().let { texts(activity.window.decorView) }

/**
 * within limits the search to a row or a popup when the same id occurs in several places; the
 * first match found is clicked.
 */
internal fun Activity.click(id: Int, within: View = window.decorView) {
    within.findViewById<View>(id).performClick()
    TestApp.idle()
}

/** Clicks the row at the adapter position of the list. */
internal fun Activity.clickRow(list: Int, position: Int) {
    // The row must already be laid out; otherwise its holder is null and the test fails.
    findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    TestApp.idle()
}

/**
 * This keeps only the simple class name, for example "Activity_Lesson".
 */
internal fun Intent.target() = component!!.className.substringAfterLast('.')

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PracticeTest {

    // This returns the frame's last child, the popup added most recently.
    private fun lastPopup(activity: Activity, frame: Int) = activity.findViewById<FrameLayout>(frame).let { it.getChildAt(it.childCount - 1) }

    @Test
    fun revisionFromHomeListsTheLevelUnitsAndStartsTheirLessons() {
        userWithUnits("spanish", 1, 2, 4, 5, 7)
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        home.click(R.id.btn_lesson)
        val revision = TestApp.start(Activity_Revision::class.java, TestApp.next(home)!!)
        val shown = texts(revision)
        assertTrue(shown.toString(), shown.containsAll(listOf("Niveau 1", "Good morning, good night", "I want water, the bread, the coffee")))

        // Row 4 starts a written lesson of unit 5 in level 1 with unitViewsNb 1.
        revision.clickRow(R.id.easy_recyclerview, 4)
        val lesson = TestApp.next(revision)!!
        assertEquals("Activity_Lesson", lesson.target())
        assertEquals(listOf(1, 5, "unit_written", 1), listOf("levelIndex", "unitIndex", "lessonType", "unitViewsNb").map { lesson.extras!!.get(it) })

        // Review-all opens a popup; the intermediate and then the advanced choice are each clicked
        // in the newest popup, which leads to an oral review of all lessons at difficulty 2.
        revision.click(R.id.ui_bt_review_all)
        revision.click(R.id.intermediate_block_button, lastPopup(revision, R.id.popup_frame_layout))
        revision.click(R.id.advanced_block_button, lastPopup(revision, R.id.popup_frame_layout))
        val review = TestApp.next(revision)!!
        assertEquals(listOf(5, "all_lessons_review_oral", 2), listOf("unitIndex", "lessonType", "difficulty").map { review.extras!!.get(it) })
    }

    @Test
    fun revisionMovesBetweenTheLevelsThereAre() {
        // With all of level 1 done, next shows "Niveau 2" and then hides itself because no further
        // level is available.
        userWithUnits("spanish", *(1..12).toList().toIntArray())
        val revision = TestApp.start(Activity_Revision::class.java, Intent().putExtra("levelIndex", 1))
        revision.click(R.id.ui_bt_next_level)
        assertTrue(texts(revision).contains("Niveau 2"))
        assertFalse(revision.findViewById<View>(R.id.ui_bt_next_level).isShown)
        revision.click(R.id.ui_bt_previous_level)
        assertTrue(texts(revision).contains("Niveau 1"))
    }

    @Test
    fun challengeOnAnIntermediateCourseStartsTheUnitItShows() {
        userWithUnits("spanish_int", 1, 2, 3)
        val challenge = TestApp.start(Activity_Challenge::class.java)
        assertTrue(texts(challenge).contains("let us go to the beach"))
        challenge.clickRow(R.id.easy_recyclerview, 3)
        val lesson = TestApp.next(challenge)!!
        assertEquals(listOf(3, "unit_written"), listOf("unitIndex", "lessonType").map { lesson.extras!!.get(it) })
        // Starting the challenge sets the challengeStarted screen flag.
        assertEquals(true, getSettings(TestApp.context).screenFlags["challengeStarted"])
    }

    @Test
    fun certificationShowsTheSkillStepsAndStartsAPart() {
        // Units 20110 and 20111 light two steps of the first skill row, 20120 one step of the
        // second, and the third row none.
        userWithUnits("spanish", 20110, 20111, 20120)
        val certification = TestApp.start(Activity_Certification::class.java, Intent().putExtra("certificationIndex", 1))
        val skills = certification.findViewById<RecyclerView>(R.id.certificationList)
        val bars = (1..3).map { row -> listOf(R.id.ui_step1_bar, R.id.ui_step2_bar, R.id.ui_step3_bar).map {
            shadowOf((skills.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ImageView>(it)).drawable).createdFromResId == R.drawable.gradient_share } }
        assertEquals(listOf(listOf(true, true, false), listOf(true, false, false), listOf(false, false, false)), bars)
        assertTrue(texts(certification).contains(TestApp.context.getString(R.string.certif_oral_exp_label)))

        // the third part of the written skill is open (two parts done); the popup starts it
        certification.click(R.id.ui_part3_box, skills.findViewHolderForAdapterPosition(1)!!.itemView)
        assertTrue(texts(certification).contains(TestApp.context.getString(R.string.certif_part_label, "3")))
        // The start button sends a written certification lesson for part 3 of certification 1.
        certification.click(R.id.ui_bt_start)
        val lesson = TestApp.next(certification)!!
        assertEquals(listOf("written", "certif_written", 1, 3), listOf("questionMode", "lessonType", "certifIndex", "certifPartIndex").map { lesson.extras!!.get(it) })
    }

    @Test
    fun certificationWithBothSkillsDoneIsMarkedDoneByNext() {
        // All six parts of both skills are done, so next sets certificationDone and returns home.
        userWithUnits("spanish", 20110, 20111, 20112, 20120, 20121, 20122)
        val certification = TestApp.start(Activity_Certification::class.java, Intent().putExtra("certificationIndex", 1))
        certification.click(R.id.ui_bt_next)
        assertTrue(getSettings(TestApp.context).certificationDone)
        assertEquals("Activity_Main_Minimal", TestApp.next(certification)!!.target())
    }

    @Test
    fun levelTestStartsTheTestOfTheLevelBeforeTheLockedOne() {
        userWithUnits("spanish")
        // With level 3 as the first locked level, the test started is that of level 2, with
        // unitIndex 0.
        val explanations = TestApp.start(Activity_Test_Explanations::class.java, Intent().putExtra("firstLockedLevelIndex", 3))
        explanations.click(R.id.startTestButton)
        val lesson = TestApp.next(explanations)!!
        assertEquals(listOf("level_test", 2, 0), listOf("lessonType", "levelIndex", "unitIndex").map { lesson.extras!!.get(it) })
        assertEquals(true, getSettings(TestApp.context).screenFlags["levelTestStarted"])

        // A new screen is used for the skip path, which returns home without starting a test.
        val skipped = TestApp.start(Activity_Test_Explanations::class.java, Intent().putExtra("firstLockedLevelIndex", 3))
        skipped.click(R.id.skipButton)
        assertEquals("Activity_Main_Minimal", TestApp.next(skipped)!!.target())
    }

    @Test
    fun knowledgeCardsFromHomeOpenWithTheirUnitAndReviewAllEndsWithThePopup() {
        userWithUnits("spanish_int", 1, 2)
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        home.click(R.id.btn_loop)
        // The Intent that home's loop button sent starts the knowledge dashboard directly.
        val dash = TestApp.start(Activity_Knowledge_Dash::class.java, TestApp.next(home)!!)
        val cards = dash.findViewById<RecyclerView>(R.id.CARD_GRID)
        assertEquals(3, cards.adapter!!.itemCount) // header and one card per grammar code
        // Of the two cards, the first is unlocked and the second shows the lock filter.
        assertEquals(listOf(View.GONE, View.VISIBLE), (1..2).map { cards.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.ui_card_lock_filter).visibility })

        dash.clickRow(R.id.CARD_GRID, 1)
        assertTrue(texts(dash).containsAll(listOf("llamarse", "to be called", "te llamas")))
        // The linked-unit button of the open card closes the popup overlay.
        dash.click(R.id.BTN_LINKED_UNIT)
        assertEquals(View.GONE, dash.findViewById<View>(R.id.POPUP_OVERLAY).visibility)

        dash.click(R.id.ui_bt_review_all)
        dash.click(R.id.BTN_LINKED_UNIT) // the second card is still locked: the walk ends
        assertTrue(texts(dash).contains(TestApp.context.getString(R.string.all_cards_reviewed_subtitle)))
    }
}
