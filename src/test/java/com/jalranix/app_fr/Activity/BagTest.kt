/*
 * Tests the vocabulary bag: the BagActivity list with its search, the Activity_Filters round trip,
 * the word detail and the recording screen. Knowledge answers are inserted straight into
 * user_vocabulary for the current user, so the level filters have data. The tests read the bag's
 * RecyclerView rows after the two leading ones. They drive search and sort through the SearchView
 * or through filterItems and sortItems, and read private MediaPlayer and MediaRecorder fields by
 * reflection to check playback. Before each test, every media source is given a one-minute
 * duration.
 */
package com.jalranix.app_fr.Activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.progress.getDatabase
import app.progress.getSettings
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * words() needs a bound view holder at every position, and the tall screen leaves room to lay out
 * all rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BagTest {

    /** Sounds play as on a device: every source lasts a minute. */
    @Before
    fun sounds() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

    /** The user's answer for a word, as the synced user_vocabulary rows hold it. */
    private fun answer(word: String, typeSelection: String) = TestApp.context.getDatabase().writableDatabase.execSQL(
        "INSERT INTO user_vocabulary (vocabularyIndex, sourceLanguage, targetLanguage, userID, typeSelection) " +
            "SELECT ID, sourceLanguage, targetLanguage, ?, ? FROM vocabulary WHERE targetWords = ? AND targetLanguage = 'spanish'",
        arrayOf(getSettings(TestApp.context).currentUser!!.userId, typeSelection, word))

    /** The target words of the bag's rows, after its header and search rows. */
    private fun words(bag: Activity) = bag.findViewById<RecyclerView>(R.id.bagRecyclerView).let { list ->
        TestApp.idle()
        (2 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.ui_tv_target_name).text.toString() }
    }

    /**
     * Reaches the bag through home, the menu and the premium button, then starts BagActivity with
     * the intent home requested; the !! fails if none was requested.
     */
    private fun openBagFromMenu(): BagActivity {
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        home.click(R.id.button_menu)
        home.click(R.id.button_open_premium)
        return TestApp.start(BagActivity::class.java, TestApp.next(home)!!)
    }

    /**
     * Reads a private field by reflection: an unknown name throws NoSuchFieldException, and the
     * unchecked cast only fails when the value is used as T.
     */
    private fun <T> field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun bagFromTheMenuListsTheUnlockedVocabularyAndSearchesAsTyped() {
        userWithUnits("spanish", 1, 2, 3, 4)
        val bag = openBagFromMenu()
        // The default order, which the sort test below compares against.
        assertEquals(listOf("hola", "adiós", "uno", "dos", "tres", "cuatro"), words(bag))
        val search = bag.findViewById<SearchView>(R.id.ui_searchView)
        // "ADIOS" must find "adiós", so matching ignores both case and the accent.
        search.setQuery("ADIOS", false)
        TestApp.idle()
        assertEquals(listOf("adiós"), words(bag))
        search.setQuery("UNO", false) // as many results as before, other rows
        TestApp.idle()
        assertEquals(listOf("uno"), words(bag))
        // With no match, only the two leading rows remain, and the search view must stay on
        // screen.
        search.setQuery("zzz", false)
        TestApp.idle()
        assertEquals(emptyList<String>(), words(bag))
        assertTrue(search.isShown)

        // A second user on spanish_int; a new bag lists that course's expressions, compared as a
        // set because their order is not asserted.
        userWithUnits("spanish_int", 1, 2)
        assertEquals(setOf("Me llamo Ana", "Se llama Luis"), words(openBagFromMenu()).toSet())
    }

    @Test
    fun filtersSortTheBagAndKeepTheChosenKnowledgeLevel() {
        userWithUnits("spanish", 1, 2, 3, 4)
        // uno and dos are answered "je connais", and tres "je ne connais pas".
        answer("uno", "je connais")
        answer("dos", "je connais")
        answer("tres", "je ne connais pas")
        val bag = openBagFromMenu()
        bag.click(R.id.ui_iv_filter)
        // The filter button passes an empty sortOrder and level -1; the default of 9 makes a
        // missing extra fail the check.
        val request = TestApp.next(bag)!!
        assertEquals(listOf("Activity_Filters", "", -1), listOf(request.target(), request.getStringExtra("sortOrder"), request.getIntExtra("sortKnowledgeLevel", 9)))

        val filters = TestApp.start(Activity_Filters::class.java, request)
        filters.click(R.id.rowSortAlphabetical)
        filters.click(R.id.rowLevel0)
        filters.click(R.id.buttonApply)
        val result = shadowOf(filters).resultIntent
        assertEquals(listOf(Activity.RESULT_OK, "alphabetical", 0), listOf(shadowOf(filters).resultCode, result.getStringExtra("sortOrder"), result.getIntExtra("sortKnowledgeLevel", 9)))
        // receiveResult hands the filter screen's result to the bag as its activity result.
        shadowOf(bag).receiveResult(request, Activity.RESULT_OK, result)
        TestApp.idle()
        // Level 0 keeps only the two "je connais" words, and alphabetical order puts dos before
        // uno.
        assertEquals(listOf("dos", "uno"), words(bag))
    }

    @Test
    fun searchScansTheWholeListAndSortWithNoLevelChosenKeepsEveryWord() {
        userWithUnits("spanish", 1, 2, 3, 4)
        answer("tres", "je connais")
        // Started without any intent extras, directly rather than from the menu.
        val bag = TestApp.start(BagActivity::class.java)
        bag.filterItems("tw") // the source word matches too
        assertEquals(listOf("dos"), words(bag))
        bag.filterItems("o") // from the whole list again, not from the last result
        // tres is the only word without an "o".
        assertEquals(listOf("hola", "adiós", "uno", "dos", "cuatro"), words(bag))
        // Level -1 keeps all six words, sorted by target word.
        bag.sortItems("alphabetical", -1)
        assertEquals(listOf("adiós", "cuatro", "dos", "hola", "tres", "uno"), words(bag))
        // Level 3 keeps the five words with no answer, in default order, and drops tres, the only
        // answered one.
        bag.sortItems("default", 3)
        assertEquals(listOf("hola", "adiós", "uno", "dos", "cuatro"), words(bag))
    }

    @Test
    fun detailListsTheExpressionsWithTheWordAndListenPlaysOne() {
        userWithUnits("spanish", 1, 2)
        // Only expressions containing "buenos" are listed, each with its translation; "buenas
        // noches" does not contain it.
        val detail = TestApp.start(Activity_Bag_Detail::class.java, Intent().putExtra("isVocabulary", true).putExtra("word", "buenos"))
        assertTrue(texts(detail).containsAll(listOf("buenos días", "good morning")))
        assertFalse(texts(detail).contains("buenas noches"))
        // a detail screen opened later keeps its own rows' taps
        val other = TestApp.start(Activity_Bag_Detail::class.java, Intent().putExtra("isVocabulary", true).putExtra("word", "buenas"))
        // The tap starts the first screen's player, while the second screen's player is still
        // null.
        detail.click(R.id.ui_fl_listen)
        assertTrue(field<MediaPlayer>(detail, "mediaPlayer").isPlaying)
        assertEquals(null, field<MediaPlayer?>(other, "mediaPlayer"))
    }

    @Test
    fun recordingAsksTheMicrophoneThenPlaysTheReferenceAndTheTakeWhichGoesWithTheScreen() {
        userWithUnits("spanish", 1)
        // The package manager reports a microphone, so the record button can proceed to the
        // permission request.
        shadowOf(TestApp.context.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        // Built with buildActivity so the test can later drive the lifecycle to destroy.
        val screen = Robolectric.buildActivity(Activity_Bag_recording::class.java, Intent(TestApp.context, Activity_Bag_recording::class.java)
            .putExtra("audiofile", "es_u1_e1").putExtra("targetExp", "hola")).setup()
        val recording = screen.get()
        assertTrue(texts(recording).contains("hola"))
        recording.click(R.id.recordButton)
        // Without the permission, the first tap only requests RECORD_AUDIO.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(recording).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(TestApp.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once granted, the permission result starts the recorder with its output at
        // filesDir/recording.aac.
        recording.onRequestPermissionsResult(10, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val take = File(recording.filesDir, "recording.aac")
        assertEquals(take.path, shadowOf(field<MediaRecorder>(recording, "recorder")).outputPath)
        take.writeBytes(ByteArray(8)) // what the device's recorder writes
        // The second tap stops recording, and the compare button becomes visible.
        recording.click(R.id.recordButton)
        assertEquals(View.VISIBLE, recording.findViewById<View>(R.id.compareButton).visibility)

        // The third tap plays the reference in MP and loads the take into MP2.
        recording.click(R.id.recordButton)
        assertTrue(field<MediaPlayer>(recording, "MP").isPlaying)
        assertEquals(DataSource.toDataSource(take.path), shadowOf(field<MediaPlayer>(recording, "MP2")).dataSource)
        // Destroying the screen deletes the take from filesDir.
        screen.pause().stop().destroy()
        assertFalse(take.exists())
    }
}
