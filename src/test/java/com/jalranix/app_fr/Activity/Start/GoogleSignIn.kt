package com.jalranix.app_fr.Activity.Start

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.jalranix.app_fr.TestApp
import org.robolectric.Shadows.shadowOf

/**
 * Clicks [button] and, when the screen asked for Google's sign-in, answers as that screen would: an Intent with the
 * account of [email] (its ID token carries the email claim, as Google's does) back to onActivityResult.
 * Returns false when no sign-in was asked for.
 */
fun signInWithGoogle(activity: Activity, button: Int, email: String): Boolean {
    activity.findViewById<View>(button).performClick()
    val request = shadowOf(activity).nextStartedActivityForResult ?: return false
    val claims = Base64.encodeToString("{\"email\":\"$email\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    // The library's own factory of a signed-in account (its name is shortened in the served jar).
    val account = GoogleSignInAccount.zaa("42", "h.$claims.s", email, null, null, null, null, 0L, "42", emptySet())
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    TestApp.idle()
    return true
}
