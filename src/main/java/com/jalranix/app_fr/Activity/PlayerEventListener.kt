package com.jalranix.app_fr.Activity

import app.progress.DebugLog
import com.google.android.youtube.player.YouTubePlayer

/**
 * Ending or error events always leave the screen, and both mark the video watched.
 */
class PlayerEventListener(private val activity: Activity_Video) : YouTubePlayer.PlayerStateChangeListener {

    /**
     * A video played to its end is marked watched, then the screen leaves.
     */
    override fun onVideoEnded() {
        activity.markCompletedAndLeave()
        DebugLog.log(this, "FOLLOW - video ended")
    }

    override fun onAdStarted() {
        DebugLog.log(this, "FOLLOW - video ad started")
    }

    override fun onLoading() {
        DebugLog.log(this, "FOLLOW - video loading")
    }

    override fun onError(paramErrorReason: YouTubePlayer.ErrorReason) {
        DebugLog.log(this, "FOLLOW - video error: $paramErrorReason")
        activity.markCompletedAndLeave()
    }

    override fun onLoaded(paramString: String) {
        DebugLog.log(this, "FOLLOW - video loaded")
    }

    override fun onVideoStarted() {
        DebugLog.log(this, "FOLLOW - video started")
    }
}
