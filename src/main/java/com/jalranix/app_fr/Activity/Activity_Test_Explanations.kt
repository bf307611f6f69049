/*
 * Shows an explanation screen before a level test, with two exits: start the test or skip to the
 * main screen. onCreate loads the stored account and language and reads the first locked level
 * from the intent. It derives levelIndex from that value, fills the texts and only then attaches
 * the button listeners, so either click already sees levelIndex set. Starting the test records
 * that it began and opens Activity_Lesson in level-test mode. Both exits fade out and finish this
 * activity.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.billing.ViewIds
import app.model.Language
import app.model.UserAccount
import base.BaseActivity
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R

class Activity_Test_Explanations : BaseActivity() {

    private var levelIndex = 0
    private var firstLockedLevel = 0
    private var chosenLevel = 0
    private var userData: UserAccount = UserAccount()
    private var settingsData: Language = Language()

    private fun setupClickListeners() {
        findViewById<Button>(ViewIds.startTestButton).setOnClickListener { view ->
            onStartTestClicked(view)
        }

        findViewById<Button>(ViewIds.skipButton).setOnClickListener { view ->
            onSkipClicked(view)
        }
    }

    /**
     * Calls finish after starting the main screen, so pressing Back there does not come back to
     * this explanation screen.
     */
    private fun goToMain() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun onStartTestClicked(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        startLevelTest()
    }

    private fun onSkipClicked(view: View) {
        // The blink plays on the skip icon, not on the clicked view, and the screen is left right
        // after it starts.
        findViewById<ImageView>(ViewIds.skipIcon).startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        goToMain()
    }

    private fun populateTexts() {
        // The loading overlay is removed from layout and the spinner is hidden, but the white tint
        // is still applied to its indeterminate drawable.
        findViewById<FrameLayout>(ViewIds.loadingOverlay).visibility = View.GONE
        findViewById<ProgressBar>(ViewIds.loadingProgressBar).visibility = View.INVISIBLE
        findViewById<ProgressBar>(ViewIds.loadingProgressBar)
            .indeterminateDrawable
            .setColorFilter(Color.parseColor("#FFFFFFFF"), PorterDuff.Mode.SRC_ATOP)

        // The numbers 8 and 3 fill the format placeholders of the two description string
        // resources.
        findViewById<TextView>(ViewIds.descriptionPart1).text =
            String.format(getString(R.string.test_desc_p1), 8)

        findViewById<TextView>(ViewIds.descriptionPart2).text =
            String.format(getString(R.string.test_desc_p2), 3)

        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .dontAnimate()
            .into(findViewById<ImageView>(ViewIds.bagImage))
    }

    private fun startLevelTest() {
        // The started flag is saved before the lesson opens, so it stays set even if the lesson
        // screen is left early.
        app.progress.getSettings(this).setLevelTestStarted(true)
        val intent = Intent(this, Activity_Lesson::class.java)
        // Activity_Lesson gets unit 0, written questions, the derived levelIndex and the
        // level_test type under these extra keys.
        intent.putExtra("unitIndex", 0)
        intent.putExtra("questionMode", "written")
        intent.putExtra("levelIndex", levelIndex)
        intent.putExtra("lessonType", "level_test")
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    // ====== onCreate ======

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_explanations)

        userData = app.progress.getSettings(this).loadUserAccount()
        settingsData = app.progress.getSettings(this).loadLanguage()

        // Both indices default to 2 when the caller passes none.
        firstLockedLevel = intent.getIntExtra("firstLockedLevelIndex", 2)
        chosenLevel = intent.getIntExtra("chosenLevelIndex", 2)
        // The test targets the level just below the first locked one: the default 2 gives
        // levelIndex 1, and a passed 0 gives -1, which is forwarded as is.
        levelIndex = firstLockedLevel - 1

        populateTexts()
        setupClickListeners()
    }
}
