package com.jalranix.app_fr

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.billing.BillingCache
import app.model.UserAccount
import app.progress.LessonDatabase
import app.progress.LevelRepository
import app.progress.UserDatabaseManager
import app.progress.UserLanguageManager
import app.progress.getSettings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test support. The app keeps its settings object and its database helper in statics, which outlive one
 * Robolectric application: reset() drops them so that each test starts as a fresh install. newUser() makes a
 * user on a course the way the course choice does.
 */
object TestApp {
    val context get() = RuntimeEnvironment.getApplication()

    fun reset() {
        for (type in listOf(BillingCache::class.java, LessonDatabase::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        UserDatabaseManager(context).ensureDatabase()
        getSettings(context).initialize()
    }

    fun newUser(source: String = "english", course: String = "spanish", level: String = "beginner"): UserAccount {
        reset()
        UserLanguageManager(context).createUser(0, source, course, level, 0)
        getSettings(context).saveCourseRecord(LevelRepository(context).fetchLevel(source, course, 1).apply { active = true })
        return getSettings(context).currentUser!!
    }

    /** Starts an activity and lets its looper run. */
    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get().also { idle() }

    fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Taps the middle of the view as a finger would, once scrolled into sight: what lies on top there gets the tap. */
    fun tap(activity: Activity, view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
    }

    /** The activity the given one started last, as its intent. */
    fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
