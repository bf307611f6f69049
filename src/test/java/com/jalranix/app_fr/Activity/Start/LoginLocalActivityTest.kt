/*
 * Checks the local login screen under Robolectric. With no user stored, it hands on to
 * LoginActivity. With two stored users, it lists both with their done kms. Tapping a row makes
 * that user current in both the preferences and the settings object, opens the home screen, and
 * changes the quest progress shown there.
 */
package com.jalranix.app_fr.Activity.Start

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.progress.PreferencesStore
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import com.jalranix.app_fr.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginLocalActivityTest {
    @Test
    fun theStoredUsersAreListedWithTheirKmsAndThePickedOneBecomesCurrentWithItsProgress() {
        // After reset() no user is stored, so the screen has no one to list and starts
        // LoginActivity instead.
        TestApp.reset()
        val none = TestApp.start(LoginLocalActivity::class.java)
        assertEquals(LoginActivity::class.java.name, TestApp.next(none)!!.component!!.className)

        val first = TestApp.newUser()
        first.doneKms = 12
        UserRepository(TestApp.context).updateUser(first)
        // The unit is stored while the first user is still current, so it and the 12 kms belong to
        // the user picked below.
        UserUnitRepository(TestApp.context).addUserUnit("english", "spanish", 1)
        // newUser() makes this second user current, so the tap below must switch back to the
        // first.
        TestApp.newUser()
        // Each call builds a fresh home screen for whoever is current at that moment. Its result,
        // read before and after the tap, shows the switch of user.
        fun homeProgress() = TestApp.start(Activity_Main_Minimal::class.java).findViewById<TextView>(R.id.tv_home_quest_prog_value).text.toString()
        assertEquals("0%", homeProgress())
        val local = TestApp.start(LoginLocalActivity::class.java)
        val list = local.findViewById<RecyclerView>(R.id.rv_accounts)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("12 kms", row(list, 0).findViewById<TextView>(R.id.ui_tv_doneKms).text.toString())
        // Row 0 is the first user, the one with 12 kms.
        row(list, 0).performClick()
        assertEquals(first.userId, PreferencesStore(local).currentUserId)
        assertEquals(first.userId, getSettings(local).currentUser!!.userId)
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(local)!!.component!!.className)
        assertNotEquals("0%", homeProgress())
    }
}
