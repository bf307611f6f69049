/*
 * Robolectric tests that drive the home screen of the sample english → spanish course and the
 * screens it opens. Each test makes a fresh user with TestApp.newUser, records finished units
 * through done, then starts a new Activity_Main_Minimal and checks its texts, its visibilities or
 * the Intent that TestApp.next reports. Progress is always written before the screen is started,
 * and a test that changes progress starts a new screen afterwards. The download tests point the
 * Firebase Storage replacement at a sample folder through a system property and drop its cached
 * static instance. leaveStorage undoes both after every test, so one test's storage setup cannot
 * reach the next.
 */
package com.jalranix.app_fr.Activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.ViewIds
import app.progress.DownloadedLevelRepository
import app.progress.UserUnitRepository
import app.progress.getDatabase
import app.progress.getSettings
import com.google.firebase.FirebaseApp
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.Activity.Start.ChooseLanguageActivity
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Home (Activity_Main_Minimal) and the screens it leads to, run on the sample course english → spanish. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val context get() = TestApp.context

    /** Records units done by the current user, as a lesson end does. */
    private fun done(vararg units: Int) {
        // Each unit gets its own row for the english → spanish pair, so done(1, 2) writes two
        // rows.
        units.forEach { UserUnitRepository(context).addUserUnit("english", "spanish", it) }
        // The settings caches are cleared after the writes, so a screen started afterwards reads
        // the new rows.
        getSettings(context).clearCaches()
    }

    /**
     * Each call starts a new activity, which is why tests call it again after changing progress.
     */
    private fun home() = TestApp.start(Activity_Main_Minimal::class.java)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The idle after the click runs the work the click posted, such as started intents and UI
     * updates, before the test asserts.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); TestApp.idle() }
    /**
     * This is null when the activity started nothing; otherwise it is the class name of the next
     * started Intent.
     */
    private fun opened(a: Activity) = TestApp.next(a)?.component?.className
    /**
     * For example, levelLabel(2) is the word_level_singular string, a space, then "2", which is
     * the form of the section title.
     */
    private fun levelLabel(n: Int) = context.getString(R.string.word_level_singular) + " " + n

    @Test
    fun homeShowsTheLevelAndItsProgress() {
        TestApp.newUser()
        done(1, 2, 3, 4, 5, 6, 7)
        val home = home()
        // Level 1 counts 14 items here: units 1 to 12 plus the extras 10110 and 10111. Seven done
        // out of 14 gives the 50% checked below.
        assertEquals(levelLabel(1), text(home, R.id.tv_unit_section_counter_title))
        assertEquals("Madrid", text(home, R.id.tv_dash_city))
        assertEquals("50%", text(home, R.id.tv_home_quest_prog_value))
    }

    @Test
    fun progressCountsTheLevelsUnitsAndExtrasAndTwoExtrasUnlockTheNextLevel() {
        TestApp.newUser()
        // Units 13 and 10201 are not counted for level 1, so the count is 12 units plus 10110, 13
        // of 14. That is 92.9%, shown as 92%, and the next-level button stays hidden with one
        // extra still missing.
        done(*(1..12).toList().toIntArray(), 13, 10110, 10201)
        var home = home()
        assertEquals("92%", text(home, R.id.tv_home_quest_prog_value))
        assertEquals(View.GONE, home.findViewById<View>(R.id.btn_next_level_prog_main).visibility)
        // Adding the second extra makes 14 of 14, which gives 100% and shows the next-level
        // button.
        done(10111)
        home = home()
        assertEquals("100%", text(home, R.id.tv_home_quest_prog_value))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btn_next_level_prog_main).visibility)
    }

    @Test
    fun startOpensTheNextLessonAndEverySeventhUnitAsksForAReview() {
        TestApp.newUser()
        var home = home()
        // Two taps are needed: start_button, then btn_start_lesson_prog, which opens
        // Activity_Lesson for unit 1 as a written unit.
        click(home, R.id.start_button)
        click(home, R.id.btn_start_lesson_prog)
        var lesson = TestApp.next(home)!!
        assertEquals(Activity_Lesson::class.java.name, lesson.component!!.className)
        assertEquals(1, lesson.getIntExtra("unitIndex", 0))
        assertEquals("unit_written", lesson.getStringExtra("lessonType"))
        // With six units and the extra 10110 done, the next lesson is unit 7, and start is
        // expected to set the private reviewRequested flag.
        done(1, 2, 3, 4, 5, 6, 10110)
        home = home()
        click(home, R.id.start_button)
        // The flag is private, so it is read by reflection after making the field accessible.
        assertEquals(true, Activity_Main_Minimal::class.java.getDeclaredField("reviewRequested").apply { isAccessible = true }.get(home))
        click(home, R.id.btn_start_lesson_prog)
        lesson = TestApp.next(home)!!
        assertEquals(7, lesson.getIntExtra("unitIndex", 0))
    }

    /**
     * This records whether the run itself named a storage folder; only when it did not are the
     * property set and cleared around each test.
     */
    private val storageSet = System.getProperty("jalranix.storage.dir") != null
    /**
     * This is a reflective handle on FirebaseStorage's static instance field. set(null, null) uses
     * no receiver because the field is static, and it drops any instance made under an earlier
     * setting of the property.
     */
    private val storageInstance = FirebaseStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }

    /** The Firebase Storage replacement serves the sample files of src/main/storage unless the run names a folder. */
    private fun useSampleStorage() {
        // The relative path is resolved against the working directory of the test run.
        if (!storageSet) System.setProperty("jalranix.storage.dir", File("../src/main/storage").absolutePath)
        storageInstance.set(null, null)
        // FirebaseApp is initialised only if no app exists yet for this context, so repeated calls
        // don't initialise it twice.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    }

    @After
    fun leaveStorage() {
        // This runs after every test, including those that never called useSampleStorage, so both
        // steps must also work when nothing was set.
        if (!storageSet) System.clearProperty("jalranix.storage.dir")
        storageInstance.set(null, null)
    }

    private fun waitFor(condition: () -> Boolean) {
        // The loop polls up to 100 times, sleeping 100 ms and idling once between checks, about 10
        // s in all. It returns silently on a timeout, so the assertion that follows reports the
        // failure.
        for (i in 1..100) { if (condition()) return; Thread.sleep(100); TestApp.idle(1) }
    }

    @Test
    fun aFinishedLevelDownloadsTheNextOneAndMovesBetweenLevels() {
        useSampleStorage()
        TestApp.newUser()
        // Level 1 is complete (all 12 units and both extras), so pressing start has to fetch level
        // 2.
        done(*(1..12).toList().toIntArray(), 10110, 10111)
        val home = home()
        val downloads = DownloadedLevelRepository(context)
        // a level not downloaded yet has no record
        assertNull(downloads.getDownloadedLevel("english", "spanish", 2))
        click(home, R.id.start_button)
        // The download finishes off the main thread, so the test polls until level 2 is recorded
        // as downloaded.
        waitFor { downloads.getHighestDownloadedLevelIndex("english", "spanish") == 2 }
        assertEquals(2, downloads.getHighestDownloadedLevelIndex("english", "spanish"))
        // The level's sound and image files land in the app's private sounds and images
        // directories.
        assertTrue(File(context.getDir("sounds", Context.MODE_PRIVATE), "es_u13_e1.mp3").isFile)
        assertTrue(File(context.getDir("images", Context.MODE_PRIVATE), "es_beg_lvl2_001.jpg").isFile)
        // This counts the expressions stored for unit 13, the first unit of level 2, expecting 2
        // rows.
        val rows = context.getDatabase().readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM expressions WHERE targetLanguage = ? AND unitIndex = ?", arrayOf("spanish", "13")
        ).use { it.moveToFirst(); it.getInt(0) }
        assertEquals(2, rows)
        assertEquals(levelLabel(2), text(home, R.id.tv_unit_section_counter_title))
        assertEquals("Seville", text(home, R.id.tv_dash_city))
        // The previous and next buttons move between the two downloaded levels and update the
        // section title.
        click(home, R.id.btn_prev_level_prog_main)
        assertEquals(levelLabel(1), text(home, R.id.tv_unit_section_counter_title))
        click(home, R.id.btn_next_level_prog_main)
        assertEquals(levelLabel(2), text(home, R.id.tv_unit_section_counter_title))
    }

    @Test
    fun aDownloadWithoutNetworkOrFileShowsTheErrorToast() {
        useSampleStorage()
        TestApp.newUser()
        done(*(1..12).toList().toIntArray(), 10110, 10111)
        // With no active network, the start press shows the no-internet toast at once, so no
        // waitFor is needed.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(home(), R.id.start_button)
        assertEquals(context.getString(R.string.err_new_lvl_no_internet), ShadowToast.getTextOfLatestToast())
        // The toast record is reset so that the later check sees only the toast from the second
        // attempt.
        ShadowToast.reset()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
        // The user is moved to level 2, and level 2 is completed with units 13 to 24 and its two
        // extras. Start therefore asks for level 3, for which the sample storage has no file, and
        // the toast names that file's path.
        getSettings(context).currentUser!!.curLevelIndex = 2
        done(*(13..24).toList().toIntArray(), 10210, 10211)
        click(home(), R.id.start_button)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("content/assets/from-en/es/beg/v7.0/en_es_beg_lvl3.zip"))
        // Neither attempt recorded a downloaded level, so the highest downloaded index stays 0.
        assertEquals(0, DownloadedLevelRepository(context).getHighestDownloadedLevelIndex("english", "spanish"))
    }

    @Test
    fun certificationLevelsAreEncodedAsTheRecapLevelTimesAThousand() {
        TestApp.newUser()
        val db = context.getDatabase().writableDatabase
        // Levels 3 and 4 are inserted straight into the levels table, and level 4 is marked
        // downloaded as "finished", so the navigation has a level after the certification.
        for (n in 3..4) db.execSQL("INSERT INTO levels (sourceLanguage, targetLanguage, levelIndex, label, city) VALUES (?, ?, ?, ?, ?)", arrayOf("english", "spanish", n, "Level $n", "City $n"))
        DownloadedLevelRepository(context).insertDownloadedLevel("english", "spanish", 4, "finished")
        getSettings(context).currentUser!!.curLevelIndex = 3
        done(*(25..36).toList().toIntArray(), 10310, 10311)
        val home = home()
        // From completed level 3, next goes to index 3000, that is 3 × 1000. That index is titled
        // as certification 1; one more next reaches level 4, and two previous presses step back
        // through 3000 to level 3.
        click(home, R.id.btn_next_level_prog_main)
        assertEquals(3000, getSettings(context).currentUser!!.curLevelIndex)
        assertEquals(context.getString(R.string.certif_level_title_p1) + " 1", text(home, R.id.tv_unit_section_counter_title))
        click(home, R.id.btn_next_level_prog_main)
        assertEquals(levelLabel(4), text(home, R.id.tv_unit_section_counter_title))
        click(home, R.id.btn_prev_level_prog_main)
        assertEquals(3000, getSettings(context).currentUser!!.curLevelIndex)
        click(home, R.id.btn_prev_level_prog_main)
        assertEquals(levelLabel(3), text(home, R.id.tv_unit_section_counter_title))
    }

    @Test
    fun aLessonThatUnlocksTheLevelLeadsToTheLotteryThenTheLevelEndPopup() {
        TestApp.newUser()
        done(*(1..12).toList().toIntArray(), 10110, 10111)
        // With level 1 complete and isBusy set, starting home opens Activity_Lottery instead of
        // staying on the home screen.
        getSettings(context).isBusy = true
        assertEquals(Activity_Lottery::class.java.name, opened(home()))
        val lottery = TestApp.start(Activity_Lottery::class.java)
        // Continuing the lottery returns to home, which then shows 100% and the congratulations
        // dialog.
        click(lottery, R.id.lottery_continue)
        assertEquals(Activity_Main_Minimal::class.java.name, opened(lottery))
        val home = home()
        assertEquals("100%", text(home, R.id.tv_home_quest_prog_value))
        assertEquals(context.getString(R.string.word_congrats), text(home, R.id.tvDialogTitle))
    }

    @Test
    fun tabsAndMenuOpenTheirScreens() {
        TestApp.newUser()
        done(1, 2, 3)
        val home = home()
        // Each pair holds a button id and the activity its click must start; the check uses the
        // next started Intent after each click.
        for ((button, screen) in listOf(R.id.btn_lesson to Activity_Revision::class.java, R.id.btn_culture to Activity_Culture::class.java,
                R.id.button_teachers to Activity_Teachers::class.java)) {
            click(home, button)
            assertEquals(screen.name, opened(home))
        }
        click(home, R.id.button_menu)
        // Both follow buttons open language choice: the first sends showLanguageLevel true, the
        // second false and targets ChooseLanguageActivity.
        click(home, R.id.button_show_follow_1)
        assertEquals(true, TestApp.next(home)!!.getBooleanExtra("showLanguageLevel", false))
        click(home, R.id.button_show_follow_2)
        assertEquals(ChooseLanguageActivity::class.java.name, TestApp.next(home)!!.apply { assertEquals(false, getBooleanExtra("showLanguageLevel", true)) }.component!!.className)
        click(home, R.id.button_show_parmeters)
        assertEquals(Activity_Parameters_Int::class.java.name, opened(home))
        click(home, R.id.button_open_premium)
        assertEquals(BagActivity::class.java.name, opened(home))
        // Units 1 to 3 are done, so the loop receives 3 as the last unit done in the level.
        click(home, R.id.btn_loop)
        val loop = TestApp.next(home)!!
        assertEquals(Activity_Audio_Loop::class.java.name, loop.component!!.className)
        assertEquals(3, loop.getIntExtra("last_unit_done_index_in_level", 0))
    }

    @Test
    fun theAudioLoopPlaysTheLevelsWordsInTurnAtThreeSpeedsAndQuitsHome() {
        TestApp.newUser()
        // Every data source reports a duration of 100 ms and no preparation delay, so the shadow
        // player prepares at once and each word's sound ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(100, 0) }
        val loop = TestApp.start(Activity_Audio_Loop::class.java, android.content.Intent()
            .putExtra("last_unit_done_index_in_level", 2).putExtra("level_index", 1))
        val index = Activity_Audio_Loop::class.java.getDeclaredField("currentIndex").apply { isAccessible = true }
        // The private wordList is read by reflection; with units up to 2 of level 1 it holds 8
        // words.
        assertEquals(8, (Activity_Audio_Loop::class.java.getDeclaredField("wordList").apply { isAccessible = true }.get(loop) as List<*>).size)
        // By the time the start returns, playback has moved the private index to at least 4.
        assertTrue(index.getInt(loop) >= 4)
        // Two slow-downs reach the slow speed, and one speed-up brings it back to medium, which
        // covers the three speeds.
        click(loop, R.id.btnSlowDown)
        click(loop, R.id.btnSlowDown)
        assertEquals(context.getString(R.string.word_speed_slow), text(loop, R.id.tvSpeed))
        click(loop, R.id.btnSpeedUp)
        assertEquals(context.getString(R.string.word_speed_medium), text(loop, R.id.tvSpeed))
        click(loop, R.id.btnQuit)
        assertEquals(Activity_Main_Minimal::class.java.name, opened(loop))
    }

    @Test
    fun theOtherHomeDesignsShowTheLevels() {
        TestApp.newUser()
        done(1, 2)
        // Each alternative home design must show a level list with at least two rows;
        // Activity_Units_Dashboard_2 is only started.
        val main = TestApp.start(Activity_Main::class.java)
        assertTrue(main.findViewById<RecyclerView>(R.id.recycler_levels).adapter!!.itemCount >= 2)
        val minimal2 = TestApp.start(Activity_Main_Minimal_2::class.java)
        assertTrue(minimal2.findViewById<RecyclerView>(R.id.level_recycler).adapter!!.itemCount > 1)
        val dashboard = TestApp.start(Activity_Dashboard::class.java)
        assertTrue(dashboard.findViewById<RecyclerView>(R.id.liDash).adapter!!.itemCount > 1)
        TestApp.start(Activity_Units_Dashboard_2::class.java)
    }

    @Test
    fun theDashboardsTutorLinkFitsTheCourseAtAnyLevelAndItsBadgePopupOutlivesARotation() {
        TestApp.newUser("english", "spanish_int", "intermediate")
        // An ActivityController is built so that recreate() can stand in for a rotation;
        // screen.get() returns the current instance after it.
        val screen = Robolectric.buildActivity(Activity_Dashboard::class.java, Intent(context, Activity_Dashboard::class.java)).setup()
        TestApp.idle()
        val list = screen.get().findViewById<RecyclerView>(R.id.liDash)
        // Rows are scrolled into view and laid out first, because findViewHolderForAdapterPosition
        // gives null for a row that isn't laid out.
        list.scrollToPosition(8); TestApp.idle()
        list.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        // On the intermediate course, row 8 opens a link whose data ends with url_id=39.
        assertTrue(TestApp.next(screen.get())!!.dataString!!.endsWith("url_id=39"))
        list.scrollToPosition(0); TestApp.idle()
        // The badge text after the done press is captured, then compared with the text shown by
        // the recreated activity.
        click(screen.get(), R.id.ui_kms_done_button)
        val badges = text(screen.get(), ViewIds.badgeCountText)
        screen.recreate(); TestApp.idle()
        assertEquals(badges, text(screen.get(), ViewIds.badgeCountText))
    }
}
