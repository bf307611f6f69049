/*
 * Shows the splash layout, marks the splash as shown and initializes settings in onCreate. Each
 * time the screen starts it makes sure the user database exists and then waits 600 ms before
 * fading over to the start screen.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.jalranix.app_fr.Activity.Start.StartActivity
import com.jalranix.app_fr.R
import base.BaseActivity
import app.progress.UserDatabaseManager as DatabaseCreator
import app.progress.getSettings

class SplashActivity : BaseActivity() {

    private var timer: CountDownTimer? = null

    override fun onStart() {
        super.onStart()
        DatabaseCreator(applicationContext).ensureDatabase()
        // A single tick and finish at 600 ms make this a one-shot delay. The timer is rebuilt on
        // every onStart, so returning to the screen restarts the wait.
        timer = object : CountDownTimer(600, 600) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                openStartActivity()
            }
        }.start()
    }

    /**
     * Cancelling here stops a backgrounded splash from opening the start screen later.
     */
    override fun onStop() {
        super.onStop()
        timer?.cancel()
        timer = null
    }

    override fun onBackPressed() {}

    private fun openStartActivity() {
        startActivity(Intent(this, StartActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        getSettings(this).splashShown = true
        getSettings(this).initialize()
    }
}
