/*
 * Checks the signup screen for a user who already exists as the current one. Its terms button
 * opens Activity_CGV. A Google sign-in from the signup button writes the email and the login
 * method onto that same user row, keeps the user current and opens the home screen.
 */
package com.jalranix.app_fr.Activity.Start

import android.view.View
import app.progress.PreferencesStore
import app.progress.UserRepository
import com.jalranix.app_fr.Activity.Activity_CGV
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.Activity.Activity_Signup
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    @Test
    fun signupLinksTheCurrentUserToHisGoogleAccountAndTheTermsOpen() {
        // newUser() resets the statics and makes this user current, so the sign-in must update
        // this row, looked up below by its id.
        val user = TestApp.newUser()
        val signup = TestApp.start(Activity_Signup::class.java)
        signup.findViewById<View>(R.id.termsButton).performClick()
        assertEquals(Activity_CGV::class.java.name, TestApp.next(signup)!!.component!!.className)

        // The sign-in runs through the signup button with this email and has to report success
        // before the row is read.
        assertTrue(signInWithGoogle(signup, R.id.signupButton, "ana@example.com"))
        val row = UserRepository(signup).findUserById(user.userId)
        assertEquals(listOf("ana@example.com", "googleSignIn"), listOf(row.email, row.loginMethod))
        assertEquals(user.userId, PreferencesStore(signup).currentUserId)
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(signup)!!.component!!.className)
    }
}
