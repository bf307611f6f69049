package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import app.progress.LevelRepository
import app.progress.getSettings
import base.BaseActivity
import com.jalranix.app_fr.R

/**
 * The prize draw of the current level, opened by home once a level is unlocked and by the referral screens.
 * Entering records 1 under the level's prize category in the user's lotteryData, where home reads it, and
 * home then shows its level-end popup.
 */
class Activity_Lottery : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = getSettings(this)
        val user = settings.currentUser
        if (user == null) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_lottery)
        val language = settings.currentLanguage
        val level = LevelRepository(this).getCurrentLevel()
        user.lotteryData.put(language.courseCode + "_" + level.levelIndex, 1)
        settings.saveUser(user)
        findViewById<TextView>(R.id.lottery_text).text =
            getString(R.string.lottery_entered, level.levelIndex, user.getLanguageLotteryScore(language.courseCode))
        findViewById<Button>(R.id.lottery_continue).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            settings.isBusy = true
            startActivity(Intent(this, Activity_Main_Minimal::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()
        }
    }
}
