package com.jalranix.app_fr.Activity.Start

import app.progress.UserRepository
import app.progress.getSettings
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    /** Starts the app again for the stored user, with the app language [language], and returns its row. */
    private fun restart(language: String, userId: Int): app.model.UserAccount {
        // The language goes into the settings before the start screen runs, which lets the start
        // read it.
        getSettings(TestApp.context).language = language
        val start = TestApp.start(StartActivity::class.java)
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(start)!!.component!!.className)
        return UserRepository(start).findUserById(userId)
    }

    @Test
    fun aReturningUserIsSyncedToTheAppLanguageAndAnExpiredPlaySubscriptionNoLongerPaidIsCleared() {
        val user = TestApp.newUser("english", "spanish")
        // Seconds since the epoch, the unit the end dates are set in. now + 3600 lies one hour
        // ahead, now - 60 one minute past.
        val now = (System.currentTimeMillis() / 1000).toInt()
        user.subscriptionName = "monthly_sub_2"
        user.subscriptionToken = "token"
        user.subscriptionEndDate = now + 3600
        UserRepository(TestApp.context).updateUser(user)

        // The user was made with english as source, so french here shows the sync.
        val running = restart("french", user.userId)
        assertEquals("french", running.sourceLanguage)
        assertEquals("monthly_sub_2", running.subscriptionName)

        // The same row is moved to an end one minute past and saved, so the second restart sees an
        // expired subscription.
        running.subscriptionEndDate = now - 60
        UserRepository(TestApp.context).updateUser(running)
        val expired = restart("french", user.userId)
        assertNull(expired.subscriptionName)
        assertNull(expired.subscriptionEndDate)
    }
}
