package com.jalranix.app_fr

import android.app.Activity
import android.content.Intent
import android.os.Looper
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

    /** The activity the given one started last, as its intent. */
    fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
