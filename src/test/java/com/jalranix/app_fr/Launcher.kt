package com.jalranix.app_fr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as the device would (README, "Start"): the manifest's launcher activity, or the activity in
 * -Dactivity=<class> with -Dextras=key=value,... (ints, booleans and strings, as `am start` would), lets the main
 * looper run, follows the activities each screen starts, taps the views named in -Dclicks=<id name or text>,... one
 * after another, and prints each screen reached with its visible texts and a screenshot in target/. -Dsetup=<clicks>
 * are first tapped from the launcher activity, as a user would have done before (to make a user, for instance).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private var shot = 0

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("setup")?.let { run(launch, it) }
        val intent = System.getProperty("activity")?.let { Intent().setClassName(context, it) } ?: launch
        System.getProperty("extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            when {
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        run(intent, System.getProperty("clicks", ""))
    }

    /** Starts the intent's activity, then taps the named views one after another. */
    private fun run(intent: Intent, clicks: String) {
        var activity = follow(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get())
        for (name in clicks.split(",").filter { it.isNotBlank() }) {
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            val view = activity.window.decorView.findViewById<View>(id) ?: findByText(activity.window.decorView, name)
            println("CLICK $name" + if (view == null) " (not on this screen)" else "")
            if (view != null) TestApp.tap(activity, view)
            activity = follow(activity)
        }
    }

    /** Runs the looper, then opens each activity the current one starts, until none is started. */
    private fun follow(start: Activity): Activity {
        var activity = start
        while (true) {
            // real time too, for what loads on other threads (Glide's images)
            repeat(4) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
            val next = shadowOf(activity).nextStartedActivity ?: break
            if (next.component == null) { println("STARTED ${next.action} ${next.dataString ?: ""}"); continue }
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        print(activity)
        return activity
    }

    private fun findByText(view: View, text: String): View? = when {
        view is TextView && view.text.toString().equals(text, true) && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
        else -> null
    }

    private fun print(activity: Activity) {
        val root = activity.window.decorView.rootView
        println("RESUMED ${activity.javaClass.name}")
        texts(root).forEach { println("  | $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-${++shot}-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
