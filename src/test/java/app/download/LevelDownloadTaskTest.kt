/*
 * Checks how LevelDownloadTask unpacks a level ZIP: sounds go to the sounds folder, images to the
 * images folder, and failures return 0. Each run serves its files from a fresh temporary storage
 * folder through FirebaseStorage. Because that folder is read through a system property, the test
 * also resets the cached FirebaseStorage instance by reflection before and after each run.
 */
package app.download

import android.content.Context
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The level asset ZIP, served by the Firebase Storage replacement over http://127.0.0.1, unpacked by LevelDownloadTask. */
@RunWith(RobolectricTestRunner::class)
class LevelDownloadTaskTest {
    private val context get() = TestApp.context

    /** Serves [files] (name to bytes) from a fresh storage folder and runs the task on each URL; returns the return codes. */
    private fun download(files: Map<String, ByteArray>, vararg urls: (FirebaseStorage) -> String): List<Int?> {
        // The previous folder setting is saved so the finally block can restore it, or clear it if
        // it was unset.
        val before = System.getProperty("jalranix.storage.dir")
        val field = FirebaseStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }
        System.setProperty("jalranix.storage.dir", Files.createTempDirectory("storage").toString())
        // Clearing the static instance makes the next getInstance read the new folder instead of
        // reusing an earlier one.
        field.set(null, null)
        try {
            val storage = FirebaseStorage.getInstance()
            files.forEach { (name, bytes) -> storage.reference.child(name).putBytes(bytes) }
            return urls.map { url ->
                var code: Int? = null
                // The callback stores the task's return code, which stays null until the task
                // reports.
                LevelDownloadTask(context, url(storage)) { code = it }.execute()
                // The loop polls up to 100 times, sleeping 50 ms and idling the app between
                // checks, so it waits about five seconds before giving up with null.
                for (i in 1..100) { if (code != null) break; Thread.sleep(50); TestApp.idle(1) }
                code
            }
        } finally {
            if (before == null) System.clearProperty("jalranix.storage.dir") else System.setProperty("jalranix.storage.dir", before)
            // The instance is cleared again so later tests do not reuse storage that points at the
            // deleted settings.
            field.set(null, null)
        }
    }

    /**
     * Builds an in-memory ZIP with one text entry per pair, in the given order.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    }.toByteArray()

    @Test
    fun soundsAndImagesLandInTheirFoldersAndOnlyOriginalImagesAreOverwritten() {
        TestApp.reset()
        val sounds = context.getDir("sounds", Context.MODE_PRIVATE)
        val images = context.getDir("images", Context.MODE_PRIVATE)
        // These three images exist before the download with the content "old", so the test can see
        // which ones get overwritten.
        File(images, "es_beg_lvl2_001.jpg").writeText("old")
        File(images, "es_lvl2_art_001.jpg").writeText("old")
        File(images, "es_lvl2_card_001.jpg").writeText("old")
        val level = zip("es_u13_e1.mp3" to "sound", "es_beg_lvl2_001.jpg" to "new", "es_lvl2_art_001.jpg" to "new",
            "es_lvl2_card_001.jpg" to "new", "../sounds/outside.jpg" to "x")
        // A successful download returns 1.
        assertEquals(listOf(1), download(mapOf("level.zip" to level), { it.reference.child("level.zip").downloadUrl.result.toString() }))
        assertEquals("sound", File(sounds, "es_u13_e1.mp3").readText())
        // Only the beginner image is replaced; the art and card images keep their old content.
        assertEquals("new", File(images, "es_beg_lvl2_001.jpg").readText())
        assertEquals("old", File(images, "es_lvl2_art_001.jpg").readText())
        assertEquals("old", File(images, "es_lvl2_card_001.jpg").readText())
        assertFalse(File(sounds, "outside.jpg").exists())
    }

    @Test
    fun aMissingFileOrABadAddressReturnsZero() {
        TestApp.reset()
        // Both URLs return 0: the first names a file that was never stored, and the second is not
        // a URL at all.
        assertEquals(listOf(0, 0), download(mapOf("level.zip" to zip()),
            { it.reference.child("level.zip").downloadUrl.result.toString().replace("level.zip", "other.zip") }, { "not a url" }))
        // an archive cut short leaves no part of its sound, so that a later download writes it whole
        val cut = zip("es_u13_e1.mp3" to (1..4000).joinToString(",")).let { it.copyOf(it.size / 2) }
        assertEquals(listOf(0), download(mapOf("level.zip" to cut), { it.reference.child("level.zip").downloadUrl.result.toString() }))
        assertFalse(File(context.getDir("sounds", Context.MODE_PRIVATE), "es_u13_e1.mp3").exists())
    }
}
