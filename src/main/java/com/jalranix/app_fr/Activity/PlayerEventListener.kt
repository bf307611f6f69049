package com.jalranix.app_fr.Activity

import app.progress.DebugLog
import com.google.android.youtube.player.YouTubePlayer

/**
 * Ending or error events always leave the screen. Only onError marks the video watched.
 */
class PlayerEventListener(private val activity: Activity_Video) : YouTubePlayer.PlayerStateChangeListener {

    /**
     * Leaves without marking the video watched.
     */
    override fun onVideoEnded() {
        activity.leaveForCultureVideo()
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
