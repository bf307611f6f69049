/*
 * Plays one YouTube video and sends every way out of the screen to Activity_Culture_Video.
 * onCreate reads the video id, colours the status bar and starts the player's asynchronous
 * initialization. On success, the callback stores the player, sets its listeners and loads the
 * video. On failure, it marks the video watched and leaves. Back presses and leaving fullscreen
 * exit without marking anything, while PlayerEventListener calls markCompletedAndLeave on end or
 * error.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.billing.ViewIds
import app.progress.DebugLog
import app.progress.UserSettings
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.jalranix.app_fr.R

class Activity_Video : YouTubeBaseActivity() {

    /**
     * Non-null only after initialization succeeds and before releasePlayer, so every use goes
     * through ?. and does nothing otherwise.
     */
    private var youTubePlayer: YouTubePlayer? = null
    /**
     * Set in onCreate before initialize is called, so it is filled by the time
     * onInitializationSuccess passes it to loadVideo.
     */
    private var videoId: String = ""

    /**
     * Back leaves without marking the video watched, unlike an ended or failed video.
     */
    override fun onBackPressed() {
        leaveForCultureVideo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        // A missing "videoURL" extra falls back to a fixed id, and the value is handed to
        // loadVideo as a video id.
        videoId = intent.getStringExtra("videoURL") ?: "0mfsQ5sJ3S8"
        // Translucent status must be cleared and system bar backgrounds enabled for
        // setStatusBarColor to take effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))

        initYouTubePlayer()
        applyCustomFont()
    }

    private fun initYouTubePlayer() {
        val youTubePlayerView = findViewById<YouTubePlayerView>(ViewIds.youTubePlayerView)
        // Only one of the two callbacks below runs, after this call returns.
        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(
                provider: YouTubePlayer.Provider,
                youTubePlayer: YouTubePlayer,
                wasRestored: Boolean
            ) {
                // Stored so releasePlayer can free it when the screen leaves.
                this@Activity_Video.youTubePlayer = youTubePlayer
                this@Activity_Video.youTubePlayer?.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
                // When the player leaves fullscreen, the screen leaves.
                this@Activity_Video.youTubePlayer?.setOnFullscreenListener { isFullscreen ->
                    if (!isFullscreen) {
                        leaveForCultureVideo()
                    }
                }
                // The listener keeps this activity so it can call markCompletedAndLeave on end or
                // error.
                this@Activity_Video.youTubePlayer?.setPlayerStateChangeListener(PlayerEventListener(this@Activity_Video))
                this@Activity_Video.youTubePlayer?.loadVideo(videoId)
            }

            override fun onInitializationFailure(
                provider: YouTubePlayer.Provider,
                errorResult: YouTubeInitializationResult
            ) {
                // Both branches only log; either way the video then counts as watched.
                if (errorResult.isUserRecoverableError) {
                    DebugLog.log(this, " FOLLOW - youtube user recoverable error: $errorResult")
                } else {
                    DebugLog.log(this, " FOLLOW - youtube error: $errorResult")
                }
                markCompletedAndLeave()
            }
        })
    }

    private fun releasePlayer() {
        youTubePlayer?.release()
        // Clearing the field makes a second call do nothing.
        youTubePlayer = null
    }

    private fun applyCustomFont() {
        val text = findViewById<TextView>(ViewIds.titleText)
        val font = Typeface.createFromAsset(getAssets(), "fonts/raleway_bold.ttf")
        text.setTypeface(font)
    }

    internal fun leaveForCultureVideo() {
        // The player is released before the next screen starts, and finish removes this one so
        // Back cannot return to it.
        releasePlayer()
        startActivity(Intent(this, Activity_Culture_Video::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    internal fun markCompletedAndLeave() {
        val progressData = UserSettings.getSettings(this)
        // The watched flag is written before leaving, so the next screen can read it.
        progressData.setVideoWatched(true)
        leaveForCultureVideo()
    }
}
