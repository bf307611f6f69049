/*
 * Checks the upload throttle: three calls in a row return true, then false, until the stored
 * expiry lies five minutes back, after which three more are allowed.
 */
package app.progress

import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseProgressUploaderTest {
    @Test
    fun threeSyncsThenOnlyOnceFiveMinutesHavePassed() {
        TestApp.newUser()
        val uploader = FirebaseProgressUploader(TestApp.context)
        assertEquals(listOf(true, true, true, false, false), List(5) { uploader.shouldUpload() })
        val settings = getSettings(TestApp.context)
        // 4 min 59 s back is one second short of the five-minute window, so the call must still
        // refuse.
        settings.expiry = System.currentTimeMillis() - 4 * 60 * 1000 - 59 * 1000
        assertEquals(false, uploader.shouldUpload())
        settings.expiry = System.currentTimeMillis() - 5 * 60 * 1000
        assertEquals(listOf(true, true, true, false), List(4) { uploader.shouldUpload() })
    }
}
