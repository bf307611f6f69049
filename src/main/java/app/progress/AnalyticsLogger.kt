/*
 * Wraps one Firebase Analytics instance from the given context; both methods forward the event
 * name and parameter bundle to it unchanged.
 */
package app.progress

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

// Sends the app's events to Firebase Analytics.
class AnalyticsLogger(context: Context) {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logEvent(name: String, bundle: Bundle) = firebaseAnalytics.logEvent(name, bundle)

    fun log(name: String, bundle: Bundle) = logEvent(name, bundle)
}
