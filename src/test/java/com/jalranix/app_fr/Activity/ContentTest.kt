/*
 * Tests the content screens: the video series and culture video players, the culture city cards
 * and article detail, the travel gift screen, the teacher, class and school pages, and grammar
 * detail. The user helper creates an account on a course, sets its level index to 1 and registers
 * the given units as done. Screens are started with TestApp.start, their views are clicked, and
 * TestApp.next reports which activity each one requested. The view tree is walked for shown text
 * and for the WebView. The WebView's YouTubePlayerBridge interface is called directly to play the
 * YouTube page's part, and network state is set through the ConnectivityManager shadow.
 */
package com.jalranix.app_fr.Activity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.progress.ArticleRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.Activity.Start.signInWithGoogle
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    /**
     * A getter, so each use reads TestApp.context again.
     */
    private val context get() = TestApp.context

    /** A new user on the course at level 1 (as the course choice leaves the account), with the given units done. */
    private fun user(course: String, level: String, vararg units: Int) {
        // curLevelIndex is set on the user that newUser returns.
        TestApp.newUser("english", course, level).curLevelIndex = 1
        // Each unit is recorded as done for english to the given course.
        units.forEach { UserUnitRepository(context).addUserUnit("english", course, it) }
    }
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); TestApp.idle() }
    /**
     * Null when the activity has requested nothing.
     */
    private fun opened(a: Activity) = TestApp.next(a)?.component?.className
    /**
     * False both for a missing view and for one hidden itself or through an ancestor.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id)?.isShown == true
    /**
     * Depth-first in child order, skipping hidden subtrees; buttons are TextViews, so their labels
     * are included.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun texts(a: Activity) = texts(a.window.decorView)
    /**
     * The !! fails when the position has no laid-out holder.
     */
    private fun row(a: Activity, list: Int, position: Int) =
        a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * Depth-first; the root itself is checked first, and the first match of the type wins.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    /** The served player's JavaScript bridge: what the YouTube page would call. */
    private fun bridge(a: Activity): YouTubePlayerBridge {
        // the system tells the player's network observer that the network is up, as a device does at once
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // The !! needs an active network.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        TestApp.idle(1)
        // Returns the object the first WebView in the tree registered under the name
        // "YouTubePlayerBridge".
        return shadowOf(find(a.window.decorView, WebView::class.java)!!)
            .getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
    }
    /**
     * "" before any load, so the contains checks fail and show the URL.
     */
    private fun playerUrl(a: Activity) = shadowOf(find(a.window.decorView, WebView::class.java)!!).lastLoadedUrl ?: ""

    private fun slowNetwork() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network an empty capabilities object, with no transports or bandwidth
        // values.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    @Test
    fun theLoopTabOfAnAdvancedCoursePlaysTheLevelsVideosUpToTheUnlockedCountThenGoesHome() {
        // Two units done, which unlocks two videos.
        user("spanish_adv", "advanced", 1, 2)
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        click(home, R.id.btn_loop)
        val dash = TestApp.start(Activity_Video_Dash::class.java, TestApp.next(home)!!)
        val intent = TestApp.next(dash)!!
        assertEquals(Activity_Lesson_Video_NoYT::class.java.name, intent.component!!.className)

        slowNetwork() // the sandbox's network is slow already; this says so
        val lesson = TestApp.start(Activity_Lesson_Video_NoYT::class.java, intent)
        // On the slow network the bad-network popup opens with a skip button; the unlock button
        // closes it.
        assertTrue(shown(lesson, R.id.badnetwork_skip_btn))
        click(lesson, R.id.badnetwork_unlock_btn)
        assertFalse(shown(lesson, R.id.lesson_popup_holder))
        // The API-ready and player-ready callbacks make the lesson load its first video,
        // vidMadrid01.
        bridge(lesson).sendYouTubeIFrameAPIReady()
        bridge(lesson).sendReady()
        TestApp.idle(1)
        assertTrue(playerUrl(lesson), playerUrl(lesson).contains("vidMadrid01"))
        bridge(lesson).sendStateChange("PLAYING")
        TestApp.idle(1)

        // The explanations button moves on to the second video, and the title shows the word_video
        // string in upper case followed by 2.
        click(lesson, R.id.video_lesson_noyt_explanations)
        assertTrue(playerUrl(lesson), playerUrl(lesson).contains("vidTapas002"))
        assertTrue(texts(lesson).contains(context.getString(R.string.word_video).uppercase() + " 2"))
        // two units done: the second video is the last one unlocked, so next ends the series
        click(lesson, R.id.video_lesson_noyt_explanations)
        assertTrue(shown(lesson, R.id.end_default_cancel_btn))
        click(lesson, R.id.end_default_cancel_btn)
        assertEquals(Activity_Main_Minimal::class.java.name, opened(lesson))
    }

    @Test
    fun aCultureVideoPlaysItsLinkAndItsEndOrErrorMarksItWatchedAndReturnsToTheList() {
        // No units done; the culture list needs none.
        user("spanish_adv", "advanced")
        val list = TestApp.start(Activity_Culture_Video::class.java)
        assertTrue(texts(list).containsAll(listOf("Madrid in a day", "Tapas bars")))
        // Position 2 is the Tapas bars row, whose video is vidTapas002.
        row(list, R.id.recyclerCulture, 2).performClick()
        TestApp.idle()

        var video = TestApp.start(Activity_Video::class.java, TestApp.next(list)!!)
        var player = video.findViewById<YouTubePlayerView>(R.id.youTubePlayerView).player
        assertEquals("vidTapas002", player.videoId)
        // The video's end returns to the list and sets videoWatched; remove also clears the flag
        // for the error case below.
        player.playerStateChangeListener.onVideoEnded()
        assertEquals(Activity_Culture_Video::class.java.name, opened(video))
        assertEquals(true, getSettings(context).screenFlags.remove("videoWatched"))

        // Started directly with only a videoURL extra.
        video = TestApp.start(Activity_Video::class.java, Intent().putExtra("videoURL", "vidMadrid01"))
        player = video.findViewById<YouTubePlayerView>(R.id.youTubePlayerView).player
        // An error releases the player but still marks the video watched and returns to the list.
        player.playerStateChangeListener.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE)
        assertTrue(player.isReleased)
        assertEquals(true, getSettings(context).screenFlags["videoWatched"])
        assertEquals(Activity_Culture_Video::class.java.name, opened(video))
    }

    @Test
    fun videoListsFollowTheLevelAndACourseWithoutVideosGoesHome() {
        user("spanish_adv", "advanced")
        // Moving the current level to index 2 makes the culture list show that level's two videos.
        getSettings(context).getCurLevel()!!.levelIndex = 2
        val list = TestApp.start(Activity_Culture_Video::class.java)
        assertEquals(2, list.findViewById<RecyclerView>(R.id.recyclerCulture).adapter!!.itemCount)
        assertTrue(texts(list).contains("Seville at night"))

        // Level 2, unit 9, as a series, plays vidSevil003.
        val lesson = TestApp.start(Activity_Lesson_Video_NoYT::class.java, Intent()
            .putExtra("levelIndex", 2).putExtra("unitIndex", 9).putExtra("isVideoSeries", true))
        click(lesson, R.id.badnetwork_unlock_btn)
        bridge(lesson).sendYouTubeIFrameAPIReady()
        bridge(lesson).sendReady()
        TestApp.idle(1)
        assertTrue(playerUrl(lesson), playerUrl(lesson).contains("vidSevil003"))

        // A beginner spanish user: the culture video list goes straight home.
        user("spanish", "beginner")
        assertEquals(Activity_Main_Minimal::class.java.name, opened(TestApp.start(Activity_Culture_Video::class.java)))
        val noVideo = TestApp.start(Activity_Lesson_Video_NoYT::class.java, Intent().putExtra("unitIndex", 1))
        click(noVideo, R.id.badnetwork_unlock_btn)
        // Error "100" from the page opens the error popup, whose close button goes home.
        bridge(noVideo).sendError("100")
        TestApp.idle(1)
        click(noVideo, R.id.error_close_btn)
        assertEquals(Activity_Main_Minimal::class.java.name, opened(noVideo))
    }

    @Test
    fun theCultureTabShowsTheCityCardsOpenUpToTheUnitsDoneAndACardOpensItsText() {
        // Three units done.
        user("spanish", "beginner", 1, 2, 3)
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        click(home, R.id.btn_culture)
        val culture = TestApp.start(Activity_Culture::class.java, TestApp.next(home)!!)
        assertTrue(texts(culture).containsAll(listOf("Madrid", "Capital", "The Prado")))
        // three units done open two cards: the third is locked and ignores the tap
        row(culture, R.id.recyclerCulture, 3).performClick()
        assertFalse(shown(culture, R.id.popupContainer))
        // Row 2 is unlocked, and its tap opens the popup with the card's title and text.
        row(culture, R.id.recyclerCulture, 2).performClick()
        TestApp.idle()
        assertTrue(texts(culture).containsAll(listOf("The Prado", "One of the great art museums.")))
        click(culture, R.id.buttonClose)
        assertFalse(shown(culture, R.id.popupContainer))

        // Setting settings.city to city 1 makes the detail show its place line and temperature
        // range.
        getSettings(context).city = ArticleRepository(context).findCity(1, "english", "spanish")
        var detail = TestApp.start(Activity_Article_Detail::class.java)
        assertTrue(texts(detail).containsAll(listOf("Madrid, Spain", "5°C - 32°C")))
        // With an anecdote in settings.lesson, back clears that setting.
        getSettings(context).lesson = ArticleRepository(context).findAnecdote(1, true, "english", "spanish")
        detail = TestApp.start(Activity_Article_Detail::class.java)
        assertTrue(texts(detail).contains("Kilometre zero"))
        detail.onBackPressed()
        assertEquals(null, getSettings(context).lesson)
    }

    @Test
    fun theGiftScreenSignsInWithGoogleReadsATravelFileAndContinuesHome() {
        val folder = Files.createTempDirectory("storage").toFile()
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from 0, hence the +1: the third month gives travels_3_ followed by
        // the year.
        val travels = File(folder, "travels_${now[Calendar.MONTH] + 1}_${now[Calendar.YEAR]}").apply { mkdirs() }
        (1..10000).forEach { File(travels, "voyage_$it.txt").writeText("{\"probability\": 3}") }
        val before = System.getProperty("jalranix.storage.dir")
        // Setting this private static field to null drops any instance made earlier; the finally
        // block does it again after restoring the property.
        val instance = FirebaseStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }
        System.setProperty("jalranix.storage.dir", folder.path)
        instance.set(null, null)
        try {
            user("spanish", "beginner")
            val gift = TestApp.start(Activity_Travel::class.java)
            assertFalse(shown(gift, R.id.ui_signin_success_box))
            // The helper signs in through the button and must return true, after which the success
            // box shows.
            assertTrue(signInWithGoogle(gift, R.id.ui_bt_signin, "ana@example.com"))
            assertTrue(shown(gift, R.id.ui_signin_success_box))
            click(gift, R.id.ui_bt_upload)
            // Uploading must leave no popup before continue goes home.
            assertFalse(shown(gift, R.id.popupContainer))
            click(gift, R.id.continueButton)
            assertEquals(Activity_Main_Minimal::class.java.name, opened(gift))

            // The won screen's continue also goes home.
            val won = TestApp.start(Activity_Travel_Won::class.java)
            click(won, R.id.continueButton)
            assertEquals(Activity_Main_Minimal::class.java.name, opened(won))
        } finally {
            // Restores the earlier value, or clears the property when none was set.
            if (before == null) System.clearProperty("jalranix.storage.dir") else System.setProperty("jalranix.storage.dir", before)
            instance.set(null, null)
            folder.deleteRecursively()
        }
    }

    @Test
    fun teachersLeadToTheCoursesBookingPageAndTheClassAndSchoolPagesShow() {
        user("spanish", "beginner")
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        click(home, R.id.button_teachers)
        val teachers = TestApp.start(Activity_Teachers::class.java, TestApp.next(home)!!)
        click(teachers, R.id.teachersNextButton)
        click(teachers, R.id.learnNextButton)
        // The price step shows "14,50 $".
        assertTrue(texts(teachers).contains("14,50 $"))
        click(teachers, R.id.priceNextButton)
        val page = teachers.findViewById<WebView>(R.id.webView)
        // The booking page loads the URL that LanguageHelper builds for english to spanish.
        assertEquals(app.progress.LanguageHelper.getCalendlyUrl("english", "spanish"), shadowOf(page).lastLoadedUrl)

        val online = TestApp.start(Activity_Online_Class::class.java)
        // The class list has 8 rows, and the school detail 12.
        assertEquals(8, online.findViewById<RecyclerView>(R.id.classList).adapter!!.itemCount)
        val school = TestApp.start(Activity_School_Detail::class.java)
        assertEquals(12, school.findViewById<RecyclerView>(R.id.school_detail_recyclerview).adapter!!.itemCount)
    }

    @Test
    fun grammarDetailRendersParagraphsExamplesAndImportantBlocks() {
        user("spanish", "beginner")
        // A paragraph with bold, an example block whose lines are split by both </br> and <br/>,
        // loose text, and an important block.
        val content = "<p>mi means <b>my</b>.</p>\n<ex>mi madre - my mother</br>mi padre<br/>mi hermano</ex>loose<imp>No accent.</imp>"
        val page = TestApp.start(Activity_Grammar_Detail::class.java, Intent().putExtra("content", content).putExtra("title", "Possessives"))
        val blocks = page.findViewById<ViewGroup>(R.id.layoutContent)
        // 4 children means "loose", outside any tag, makes no block.
        assertEquals(4, blocks.childCount) // the header image, then one view a block
        assertEquals(listOf("mi means my."), texts(blocks.getChildAt(1)))
        val bold = (page.findViewById<TextView>(R.id.paragraphTextView).text as Spanned).let { s -> s.getSpans(0, s.length, StyleSpan::class.java).map { s.getSpanStart(it) to s.getSpanEnd(it) } }
        // "mi means " is 9 characters, so the bold "my" spans 9 to 11.
        assertEquals(listOf(9 to 11), bold)
        // Both break forms split example lines.
        assertEquals(listOf("mi madre - my mother", "mi padre", "mi hermano"), texts(blocks.getChildAt(2)))
        assertEquals(listOf("No accent."), texts(blocks.getChildAt(3)))
        // The title is shown in upper case.
        assertTrue(texts(page).contains("POSSESSIVES"))
    }
}
