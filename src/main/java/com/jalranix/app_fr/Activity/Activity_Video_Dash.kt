/*
 * Acts as a pass-through screen that sets no layout of its own. onCreate loads the current
 * language, the user and that user's units at their level. It records that the dash was opened,
 * then startVideoSeries launches the lesson video screen for the level's first unit and finishes.
 * Fields set in onCreate feed the extras of that launch.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.PreferencesStore
import app.progress.UserSettings
import app.progress.UserUnitRepository
import base.BaseActivity
import com.jalranix.app_fr.R

class Activity_Video_Dash : BaseActivity() {

    /**
     * 1-based unit position within the level; startVideoSeries sets it to 1.
     */
    private var unitBase = 0
    /**
     * Sent as nbOfVideosUnlockedInLevel.
     */
    private var unlockedVideoCount: Int = 0
    private var videoSeries = false
    private var progress: Language? = null
    private var units: ArrayList<UnitViewStats> = ArrayList()
    private var currentUser: UserAccount? = null
    private var levelIndex: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progress = UserSettings.getSettings(this).currentLanguage
        currentUser = UserSettings.getSettings(this).getCurrentUser()
        // Throws NullPointerException when there is no current user.
        levelIndex = currentUser!!.getLevel()
        units = UserUnitRepository(this).getUserUnitsAtLevel(levelIndex)
        unlockedVideoCount = units.size

        UserSettings.getSettings(this).setVideoDashOpened(true)

        startVideoSeries()
    }

    private fun startVideoSeries() {
        videoSeries = true
        unitBase = 1
        openLessonVideo()
    }

    private fun openLessonVideo() {
        // Units are numbered across all levels, 8 per level
        val unitIndex = unitBase + (levelIndex - 1) * 8
        // Always 1.
        val unitViewsNb = 1
        val userHasYoutubeApp = PreferencesStore(this).hasYoutubeApp()
        DebugLog.log(this, "FOLLOW - userHasYoutubeApp - $userHasYoutubeApp")
        val intent = if (userHasYoutubeApp) {
            Intent(this, Activity_Lesson_Video_NoYT::class.java)
        } else {
            Intent(this, Activity_Lesson_Video_NoYT::class.java)
        }
        intent.putExtra("levelIndex", levelIndex)
        intent.putExtra("unitIndex", unitIndex)
        intent.putExtra("unitViewsNb", unitViewsNb)
        intent.putExtra("isVideoSeries", videoSeries)
        // Every launch from here is flagged as revision.
        intent.putExtra("isRevision", true)
        intent.putExtra("nbOfVideosUnlockedInLevel", unlockedVideoCount)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing keeps this screen out of the back stack.
        finish()
    }
}
