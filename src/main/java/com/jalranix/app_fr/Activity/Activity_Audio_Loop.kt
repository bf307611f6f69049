/*
 * Plays a level's recap expressions in an endless loop. onCreate reads the level indices from the
 * intent and the language system from settings, marks the recap as active, builds the word list
 * with LessonFactory and starts the first clip. Each finished clip posts the next one through the
 * handler after playbackDelay, and currentIndex wraps to 0 at the end of the list. The speed
 * buttons step the delay between 400, 1500 and 3000 ms and show or hide their icons. onStop
 * cancels queued clips and frees the player, and onRestart starts the loop again.
 */
package com.jalranix.app_fr.Activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import base.BaseActivity
import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.CompletionChecker
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.getSettings
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.io.File

class Activity_Audio_Loop : BaseActivity() {

    /**
     * Set in onCreate before any method that reads it runs.
     */
    private lateinit var oCurLanguageSystem: Language

    private var recapPosition: String = ""
    /**
     * Both indices default to 1 when the intent lacks the extra.
     */
    private var levelIndex = 1
    private var languageCode: String = ""
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Filled by loadLevelData; playCurrentWord reads wordList[currentIndex], so it must be loaded
     * before the first play.
     */
    private var wordList: ArrayList<Expression> = ArrayList()
    private var unitCount = 0
    private var lastDoneIndex = 1
    /**
     * Points at the next clip to play; it is advanced right after each play attempt.
     */
    private var currentIndex = 0
    /**
     * Pause in milliseconds between the end of one clip and the start of the next: 400 is fast,
     * 1500 medium, 3000 slow. The initial 400 matches the fast label set in showLevelImage.
     */
    private var playbackDelay: Long = 400

    /**
     * Taken from markLevelCompleted's result; true selects raw resources, false selects files in
     * the private "sounds" directory.
     */
    private var isBundledAudio = false
    private var blinkAnimation: Animation? = null
    private var exitTimer: CountDownTimer? = null
    /**
     * Created on the thread that builds the activity, so delayed replays run there, and onStop can
     * drop them all at once.
     */
    private val handler = Handler()





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio_loop)

        lastDoneIndex = intent.getIntExtra("last_unit_done_index_in_level", 1)
        levelIndex = intent.getIntExtra("level_index", 1)
        oCurLanguageSystem = getSettings(this).languageSystem
        languageCode = LanguageHelper.getLevelFromCode(oCurLanguageSystem.courseName)
        getSettings(this).recapActive = true

        // The image and speed label need oCurLanguageSystem and languageCode, which are set just
        // above. Playback comes last because it needs the word list; with an empty list the
        // wordList[0] lookup throws.
        showLevelImage()
        loadLevelData()
        bindControls()
        playCurrentWord()
    }

    private fun loadLevelData() {
        val completionChecker = CompletionChecker(this)
        isBundledAudio = completionChecker.markLevelCompleted(
            oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName, levelIndex
        )
        DebugLog.log(this, "recap position : $recapPosition | level index : $levelIndex")

        val lessonFactory = LessonFactory(this)
        wordList = lessonFactory.buildLevelRecap(
            levelIndex, lastDoneIndex, oCurLanguageSystem, languageCode
        )
        // unitCount is the wrap bound for currentIndex.
        unitCount = wordList.size
    }

    override fun onBackPressed() {
        // System back is ignored on this screen
    }

    override fun onStop() {
        super.onStop()
        // Removing queued replays first means no delayed callback fires after the stop. The
        // callback also checks mediaPlayer, which releasePlayer sets to null.
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
    }

    override fun onRestart() {
        super.onRestart()
        // currentIndex already points past the clip that was playing when the screen stopped, so
        // the loop resumes with the next clip.
        playCurrentWord()
    }

    private fun speedUp() {
        // Steps the delay down: 3000 goes to 1500, 1500 goes to 400, and 400 stays. Any other
        // value falls back to 1500. For example, two taps from slow give 1500, then 400.
        when (playbackDelay) {
            400L -> {
                playbackDelay = 400
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_fast)
            }
            3000L -> {
                playbackDelay = 1500
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_medium)
            }
            1500L -> {
                playbackDelay = 400
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_fast)
            }
            else -> {
                playbackDelay = 1500
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_medium)
            }
        }
    }

    private fun slowDown() {
        // Steps the delay up: 400 goes to 1500, 1500 goes to 3000, and 3000 stays. Any other value
        // falls back to 1500.
        when (playbackDelay) {
            400L -> {
                playbackDelay = 1500
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_medium)
            }
            1500L -> {
                playbackDelay = 3000
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_slow)
            }
            3000L -> {
                playbackDelay = 3000
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_slow)
            }
            else -> {
                playbackDelay = 1500
                findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_medium)
            }
        }
    }

    private fun returnToMainMenu() {
        startActivity(Intent(this, Activity_Main_Minimal::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun showLevelImage() {
        // Besides loading the level image, it sets the initial fast label and icon state and hides
        // the progress widgets.
        val img = LanguageHelper.findLevelImage(this, oCurLanguageSystem.targetCode, languageCode, levelIndex)
        Glide.with(this).load(img).into(findViewById<ImageView>(ViewIds.ivLevel))
        findViewById<TextView>(ViewIds.tvSpeed).text = getString(R.string.word_speed_fast)
        updateSpeedIcons()
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        findViewById<TextView>(ViewIds.tvProgress).visibility = View.GONE
    }

    private fun playCurrentWord() {
        // Any previous player is freed first, so only one MediaPlayer exists at a time.
        releasePlayer()
        val fileName = wordList[currentIndex].audioFileName

        if (isBundledAudio) {
            val resourceId = LanguageHelper.findAudioResource(this, fileName)
            if (resourceId != null) {
                try {
                    mediaPlayer = MediaPlayer.create(this, resourceId)
                    mediaPlayer?.setOnCompletionListener {
                        // The replay checks mediaPlayer when it fires, so a release during the
                        // pause ends the chain. A speed change applies only to replays posted
                        // after it.
                        handler.postDelayed({
                            if (mediaPlayer != null) playCurrentWord()
                        }, playbackDelay)
                    }
                    mediaPlayer?.start()
                } catch (e: Exception) {
                    DebugLog.log(this, "exception while trying to play audio : $e")
                    releasePlayer()
                }
            }
        } else {
            // getDir creates the directory if it is missing; clip files are stored there as the
            // expression's file name plus ".mp3".
            val directory = applicationContext.getDir("sounds", Context.MODE_PRIVATE)
            val file = File(directory, "$fileName.mp3")

            if (file.exists()) {
                val filePath = Uri.fromFile(file)
                try {
                    mediaPlayer = MediaPlayer()
                    mediaPlayer?.setOnCompletionListener {
                        handler.postDelayed({
                            if (mediaPlayer != null) playCurrentWord()
                        }, playbackDelay)
                    }
                    mediaPlayer?.setDataSource(this, filePath)
                    // prepare is synchronous, so the player is ready before start.
                    mediaPlayer?.prepare()
                    mediaPlayer?.start()
                } catch (e: Exception) {
                    DebugLog.log(this, "exception while trying to play audio : $e")
                    releasePlayer()
                }
            }
        }

        // The index advances even when nothing played. For example, with unitCount 3 it goes 0, 1,
        // 2, 0. A missing clip or a failed play registers no completion callback, so the loop
        // stays idle until onRestart.
        currentIndex++
        if (currentIndex == unitCount) currentIndex = 0
    }

    private fun releasePlayer() {
        // Sets the field to null after releasing, which is what the pending replay checks.
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private fun setSlowGroupVisible(visibility: Int) {
        // Toggles the speed-up icon and label; updateSpeedIcons hides them at 400 ms, where
        // speedUp cannot go lower.
        findViewById<ImageView>(ViewIds.ivSpeedUp).visibility = visibility
        findViewById<TextView>(ViewIds.tvSpeedUp).visibility = visibility
    }

    private fun setFastGroupVisible(visibility: Int) {
        // Toggles the slow-down icon and label; updateSpeedIcons hides them at 3000 ms, where
        // slowDown cannot go higher.
        findViewById<ImageView>(ViewIds.ivSlowDown).visibility = visibility
        findViewById<TextView>(ViewIds.tvSlowDown).visibility = visibility
    }

    private fun updateSpeedIcons() {
        // INVISIBLE keeps the hidden group's layout space. At 1500, or any other value, both
        // groups are shown.
        when (playbackDelay) {
            400L -> {
                setFastGroupVisible(View.VISIBLE)
                setSlowGroupVisible(View.INVISIBLE)
            }
            3000L -> {
                setFastGroupVisible(View.INVISIBLE)
                setSlowGroupVisible(View.VISIBLE)
            }
            else -> {
                setFastGroupVisible(View.VISIBLE)
                setSlowGroupVisible(View.VISIBLE)
            }
        }
    }

    private fun bindControls() {
        // One Animation instance is shared by every button that blinks.
        blinkAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.blink)

        findViewById<Button>(ViewIds.btnQuit).setOnClickListener {
            findViewById<Button>(ViewIds.btnQuit).startAnimation(blinkAnimation)
            exitTimer?.cancel()
            // The player is freed before the menu opens. Queued replays are removed later by
            // onStop, and the null check stops them until then.
            releasePlayer()
            returnToMainMenu()
        }

        findViewById<Button>(ViewIds.btnSlowDown).setOnClickListener {
            // The blink is skipped only while the delay is 1500. The icons are refreshed after
            // each change because visibility depends on the new delay.
            if (playbackDelay != 1500L) {
                findViewById<ImageView>(ViewIds.ivSlowDown).startAnimation(blinkAnimation)
                findViewById<TextView>(ViewIds.tvSlowDown).startAnimation(blinkAnimation)
            }
            slowDown()
            updateSpeedIcons()
        }

        findViewById<Button>(ViewIds.btnSpeedUp).setOnClickListener {
            if (playbackDelay != 1500L) {
                findViewById<ImageView>(ViewIds.ivSpeedUp).startAnimation(blinkAnimation)
                findViewById<TextView>(ViewIds.tvSpeedUp).startAnimation(blinkAnimation)
            }
            speedUp()
            updateSpeedIcons()
        }
    }
}
