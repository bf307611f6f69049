/*
 * Robolectric tests of the course and level choice screen, in three cases: opened from home with
 * showLanguageLevel, opened while signed out, and opened with no courses for the set language.
 * Tests click rows of the language and level lists through row(). They then check the stored
 * user's target language and level, the current user id, and the next activity.
 */
package com.jalranix.app_fr.Activity.Start

import android.content.Intent
import android.view.View
import app.progress.PreferencesStore
import app.progress.UserRepository
import app.progress.getSettings
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import com.jalranix.app_fr.row
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChooseLanguageActivityTest {
    @Test
    fun fromHomeTheLevelPopupOpensAtOnceAndALevelSwitchesTheCurrentUsersCourse() {
        val user = TestApp.newUser()
        // showLanguageLevel opens the level popup at once, without a language being picked first.
        val choose = TestApp.start(ChooseLanguageActivity::class.java, Intent().putExtra("showLanguageLevel", true))
        assertEquals(View.VISIBLE, choose.findViewById<View>(R.id.R_FRAME_LESSON_DONE).visibility)
        // Level row 2 switches the default user to spanish_int at intermediate level.
        row(choose.findViewById(R.id.RV_CHOOSE_LANG_LEVEL), 2).performClick()
        val row = UserRepository(choose).findUserById(user.userId)
        assertEquals(listOf("spanish_int", "intermediate"), listOf(row.curTargetLanguage, row.curTargetLanguageExp))
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(choose)!!.component!!.className)
    }

    @Test
    fun signedOutTheChoiceMovesTheFirstStoredUserToTheCourse() {
        val user = TestApp.newUser("english", "french", "intermediate")
        // The user stays stored but is no longer the session's current user.
        getSettings(TestApp.context).resetSession()
        val choose = TestApp.start(ChooseLanguageActivity::class.java)
        row(choose.findViewById(R.id.RV_CHOOSE_LANG_LIST), 1).performClick()
        // Lets the level list fill after a language is picked.
        TestApp.idle()
        row(choose.findViewById(R.id.RV_CHOOSE_LANG_LEVEL), 1).performClick()
        // Still one user, because the choice reuses the stored user rather than adding one.
        assertEquals(1, UserRepository(choose).getAllUsers().size)
        assertEquals(user.userId, PreferencesStore(choose).currentUserId)
        val row = UserRepository(choose).findUserById(user.userId)
        assertEquals(listOf("spanish", "beginner"), listOf(row.curTargetLanguage, row.curTargetLanguageExp))
    }

    @Test
    fun anEmptyCourseListSendsBackToTheStartScreen() {
        TestApp.reset()
        // With no user and the language set to german, the course list is empty.
        getSettings(TestApp.context).language = "german"
        val choose = TestApp.start(ChooseLanguageActivity::class.java)
        assertEquals(StartActivity::class.java.name, TestApp.next(choose)!!.component!!.className)
    }
}
