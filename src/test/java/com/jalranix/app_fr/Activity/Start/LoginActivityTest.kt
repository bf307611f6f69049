/*
 * Robolectric tests of Google sign-in on LoginActivity. A Google email that matches a local user
 * makes that user current, and an unknown one is restored from an account JSON file in storage.
 * Repeated tries are refused for five minutes. signInWithGoogle does the click and the result, and
 * popupText collects the popup's texts to check its messages.
 */
package com.jalranix.app_fr.Activity.Start

import android.widget.TextView
import app.progress.PreferencesStore
import app.progress.UserRepository
import app.progress.getDatabase
import app.progress.getSettings
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private fun popupText(login: LoginActivity) =
        login.findViewById<android.view.ViewGroup>(R.id.ui_popup_container).let { texts(it) }

    /**
     * Walks the view tree depth first and joins every TextView's text with spaces. Views that are
     * neither TextViews nor groups add an empty string.
     */
    private fun texts(view: android.view.View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).joinToString(" ") { texts(view.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun theGoogleAccountOfALocalUserMakesThatUserCurrent() {
        val known = TestApp.newUser()
        // The first user gets the Google email and is saved, so a later sign-in can find it by
        // email.
        known.applyGoogleSignIn("ana@example.com")
        UserRepository(TestApp.context).updateUser(known)
        TestApp.newUser()
        val login = TestApp.start(LoginActivity::class.java)
        assertTrue(signInWithGoogle(login, R.id.btn_google_login, "ana@example.com"))
        assertEquals(known.userId, PreferencesStore(login).currentUserId)
        assertEquals(known.userId, getSettings(login).currentUser!!.userId)
        // No user is added: only the two made by newUser remain.
        assertEquals(2, UserRepository(login).getAllUsers().size)
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(login)!!.component!!.className)
    }

    @Test
    fun anAccountUnknownHereIsRestoredFromItsAccountFileWithItsCourses() {
        TestApp.reset()
        val login = TestApp.start(LoginActivity::class.java)
        assertTrue(signInWithGoogle(login, R.id.btn_google_login, "bob@example.com"))
        // No account file exists yet, so the popup reports no account and nothing is stored.
        assertTrue(popupText(login).contains("Aucun compte trouvé avec ce mail"))
        assertNull(UserRepository(login).findUserByEmail("bob@example.com"))

        // The file name is accounts/ plus the part of the email before "@" and .txt. Empty
        // subscription strings and an end date of 0 are accepted.
        FirebaseStorage.getInstance().reference.child("accounts/bob.txt").putBytes(("{\"email\": \"bob@example.com\", \"doneKms\": 42, " +
            "\"subscriptionOrigin\": \"\", \"subscriptionName\": \"\", \"subscriptionEndDate\": 0, " +
            "\"userLanguages\": [{\"source\": \"english\", \"target\": \"spanish\", \"unitsNb\": 5}]}").toByteArray())
        assertTrue(signInWithGoogle(login, R.id.btn_google_login, "bob@example.com"))
        val bob = UserRepository(login).findUserByEmail("bob@example.com")!!
        assertEquals(listOf(42, "english", "spanish", "googleSignIn"), listOf(bob.doneKms, bob.sourceLanguage, bob.curTargetLanguage, bob.loginMethod))
        assertEquals(bob.userId, PreferencesStore(login).currentUserId)
        // Five units are recreated for spanish, one for each count in unitsNb.
        login.getDatabase().readableDatabase.rawQuery("SELECT COUNT(*) FROM user_units WHERE userID = ? AND targetLanguage = 'spanish'",
            arrayOf(bob.userId.toString())).use { it.moveToFirst(); assertEquals(5, it.getInt(0)) }
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(login)!!.component!!.className)
        // an account file without a subscription end date is restored too
        FirebaseStorage.getInstance().reference.child("accounts/carl.txt").putBytes(
            "{\"email\": \"carl@example.com\", \"doneKms\": 3, \"userLanguages\": []}".toByteArray())
        // The second file has no subscription fields at all.
        assertTrue(signInWithGoogle(login, R.id.btn_google_login, "carl@example.com"))
        assertEquals(3, UserRepository(login).findUserByEmail("carl@example.com")!!.doneKms)
    }

    @Test
    fun aFourthTryWithinFiveMinutesIsRefusedThenAllowedAgain() {
        TestApp.reset()
        val login = TestApp.start(LoginActivity::class.java)
        // Three sign-ins are allowed. On the fourth, Google's sign-in is not even started, so the
        // helper returns false.
        repeat(3) { assertTrue(signInWithGoogle(login, R.id.btn_google_login, "nobody@example.com")) }
        assertFalse(signInWithGoogle(login, R.id.btn_google_login, "nobody@example.com"))
        assertTrue(popupText(login).contains(login.getString(R.string.err_too_many_trials)))
        // Moving lastUpdate back by 300 000 ms (5 × 60 × 1000) ends the lock.
        getSettings(login).lastUpdate -= 5 * 60 * 1000
        assertTrue(signInWithGoogle(login, R.id.btn_google_login, "nobody@example.com"))
    }
}
