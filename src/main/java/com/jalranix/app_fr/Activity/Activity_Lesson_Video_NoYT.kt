/*
 * Plays one lesson video, or a series of up to eight videos per level, in an embedded YouTube
 * player, then shows an end, lottery or error popup before leaving for the main screen or
 * onboarding. onCreate checks the session, reads the level, unit and mode extras from the intent,
 * sets up the buttons, and either loads the video or shows a slow-network popup. loadVideo reads
 * the video code from a packaged raw JSON file and reuses a ready player or creates one. A
 * five-second check pauses playback and offers the popup if PLAYING has not arrived by then.
 * PLAYING starts a 29-second progress countdown and logs an analytics view, while ENDED or the
 * buttons go through finishVideo or exitLesson. The isLeaving and hasStartedPlayback flags link
 * the player callbacks, the delayed check and the popups.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.jalranix.app_fr.R
import com.jalranix.app_fr.Activity.Start.OnboardingActivity
import base.BaseActivity
import app.model.Expression
import app.model.Language
import app.model.UserAccount
import app.progress.AnalyticsLogger
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.NetworkChecker
import app.progress.ProgressBarAnimation as ProgressAnimation
import app.progress.getSettings
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import org.json.JSONObject
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class Activity_Lesson_Video_NoYT : BaseActivity() {

    /**
     * Active player reference; releaseYouTubePlayer pauses it and sets it to null, so null means
     * no video is currently owned here, not that no player exists.
     */
    private var youtubePlayer: YouTubePlayer? = null

    /**
     * One-based position of the video within its level; the buttons allow at most 8 videos per
     * level, and getZeroBasedVideoIndex turns it into a JSON array index.
     */
    private var videoIndexInLevel: Int = 1
    private var unitIndex: Int = 0
    private var levelIndex: Int = 0

    private var isVideoSeries: Boolean = false
    private var isRevision: Boolean = false
    private var isOnboarding: Boolean = false

    private var mediaPlayer: MediaPlayer? = null

    private lateinit var appearAnimation: Animation
    private lateinit var fadeInAnimation: Animation

    /**
     * Upper bound for the next-video button: the series advances only while videoIndexInLevel is
     * below this count taken from the intent.
     */
    private var unlockedVideosInLevel: Int = 1

    private var videoCode = ""

    /**
     * Set by finishVideo and exitLesson so that a late PLAYING callback pauses instead of counting
     * a view, and the delayed slow-network check does nothing.
     */
    private var isLeaving = false
    /**
     * Becomes true on the first PLAYING state that is not suppressed by isLeaving; the
     * slow-network check only fires while it is still false.
     */
    private var hasStartedPlayback = false

    private var handler: Handler? = null
    private var progressTimer: CountDownTimer? = null
    /**
     * Keeps the player handed over by onReady even after youtubePlayer is cleared, so loadVideo
     * can load a new code without creating a second listener.
     */
    private var readyPlayer: YouTubePlayer? = null

    /**
     * Counts countdown ticks and survives timer restarts, so a resumed countdown only covers the
     * remaining seconds; loadVideo resets it to 0.
     */
    private var countdownSeconds = 0
    /**
     * Fixed length of the progress countdown in seconds; the bar follows this value, not the real
     * length of the loaded video.
     */
    private val videoDurationSeconds: Long = 29

    private var progressOffset = 0.0f // progress out of 1000
    private lateinit var userAccount: UserAccount //access user info
    private lateinit var oCurLanguageSystem: Language //access language info
    private var lessonItems: ArrayList<Expression> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_lesson_noyt)

        // AUTHENTICATION CHECK - Redirect to SplashActivity if not logged in
        val session = getSettings(this)
        // Returns right after redirecting, so none of the intent extras or settings below are read
        // for a logged-out user.
        if(!session.isLoggedIn) {
            openSplashActivity()
            return
        }

        levelIndex = intent.getIntExtra("levelIndex", 1)
        unitIndex = intent.getIntExtra("unitIndex", -1)
        isVideoSeries = intent.getBooleanExtra("isVideoSeries", false)
        isRevision = intent.getBooleanExtra("isRevision", false)
        isOnboarding = intent.getBooleanExtra("isOnboarding", false)

        unlockedVideosInLevel = intent.getIntExtra("nbOfVideosUnlockedInLevel", 1)

        // Converts the global unit index into a position inside its level, with 8 units per level:
        // unitIndex 11 in levelIndex 2 gives 11 - 8 = 3.
        videoIndexInLevel = unitIndex - (levelIndex - 1) * 8

        // The account and language must be loaded before loadLessonItems and any video lookup,
        // because both read oCurLanguageSystem.
        userAccount = getSettings(this).getUserAccount()
        oCurLanguageSystem = getSettings(this).getCurrentLanguage()

        DebugLog.log(this, "FOLLOW - unitIndex ${unitIndex} - levelIndex ${levelIndex} - videoIndexInLevel ${videoIndexInLevel}")

        // Runs after videoIndexInLevel is computed, because the series label shows that number.
        updateNavigationButtons()

        setupButtonListeners()

        loadLessonItems()

        // Check connection speed
        if (NetworkChecker.isFastConnection(this)) {
            DebugLog.log(this, "FOLLOW - connected fast")
            loadVideo()
        }else {
            DebugLog.log(this, "FOLLOW - connection slow")
            showSlowNetworkPopup()
        }
    }

    private fun updateNavigationButtons() {
        // For Video Series (isVideoSeries == true)
        if(isVideoSeries) {
            val explanationsBtn = findViewById<android.widget.Button>(R.id.video_lesson_noyt_explanations)
            explanationsBtn?.visibility = View.VISIBLE

            val nextImg = findViewById<android.widget.ImageView>(R.id.video_lesson_noyt_next_img)
            nextImg?.visibility = View.VISIBLE

            val nextBtn = findViewById<android.widget.Button>(R.id.video_lesson_noyt_next)
            nextBtn?.visibility = View.VISIBLE

            findViewById<TextView>(R.id.video_lesson_noyt_explanations_small).visibility = View.VISIBLE

            findViewById<android.widget.Button>(R.id.video_lesson_noyt_back)?.visibility = View.GONE

            // Locale.ROOT keeps the uppercasing independent of the device language; for video 3
            // the label reads the uppercased word followed by " 3".
            findViewById<TextView>(R.id.video_lesson_noyt_explanations_small)?.text =
                getString(R.string.word_video).uppercase(java.util.Locale.ROOT) + " " + videoIndexInLevel
        }
        // For Regular Lessons (isVideoSeries == false)
        else {
            findViewById<android.widget.Button>(R.id.video_lesson_noyt_explanations)?.visibility = View.GONE
            findViewById<android.widget.ImageView>(R.id.video_lesson_noyt_next_img)?.visibility =
                View.GONE
            findViewById<android.widget.Button>(R.id.video_lesson_noyt_next)?.visibility =
                View.GONE
            findViewById<TextView>(R.id.video_lesson_noyt_explanations_small).visibility = View.GONE
            findViewById<android.widget.Button>(R.id.video_lesson_noyt_back)?.visibility = View.VISIBLE
        }

        // Runs after both branches, so onboarding always overrides the back button; INVISIBLE
        // keeps its layout space while hiding it.
        if(isOnboarding) {
            findViewById<android.widget.Button>(R.id.video_lesson_noyt_back)?.visibility =
                View.INVISIBLE
        }
    }

    private fun setupButtonListeners() {
        // Back button
        findViewById<android.widget.Button>(R.id.video_lesson_noyt_back)?.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))

            // Revision leaves at once; otherwise finishVideo releases the player and shows the end
            // popup, or goes to onboarding.
            if (isRevision) {
                exitLesson()
            } else {
                finishVideo()
            }
        }

        // Next button - exits the lesson
        findViewById<android.widget.Button>(R.id.video_lesson_noyt_next)?.setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<android.widget.ImageView>(R.id.video_lesson_noyt_next_img).startAnimation(animation)
            exitLesson()
        }

        // Explanations button (Next Video)
        findViewById<android.widget.Button>(R.id.video_lesson_noyt_explanations)?.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))

            // Advances only while under the 8-video cap and below the unlocked count: index 3 with
            // 5 unlocked moves to 4, while index 5 with 5 unlocked ends through finishVideo.
            if (videoIndexInLevel < 8) {
                if (videoIndexInLevel < unlockedVideosInLevel) {
                    advanceToNextVideo()
                } else {
                    finishVideo()
                }
            } else {
                finishVideo()
            }
        }
    }

    private fun loadLessonItems() {
        // Queries expressions for the current unit, source language and course through
        // LessonFactory and stores the list in lessonItems.
        val items = LessonFactory(this).queryMinWordExpressions(
            unitIndex,
            oCurLanguageSystem.sourceLanguage,
            oCurLanguageSystem.courseName
        )
        lessonItems = items
    }

    private fun startCountdown() {
        // Cancelling first keeps a single timer alive when PLAYING is reported again, for example
        // after buffering.
        progressTimer?.cancel()
        // The countdown runs only for the seconds still left: with 10 ticks already counted, it
        // runs (29 - 10) * 1000 = 19000 ms.
        val totalMillis = (videoDurationSeconds - countdownSeconds) * ONE_SECOND
        progressTimer = ProgressTimer(totalMillis).also { it.start() }
    }

    /**
     * Ticks once per second and moves the bar on each tick; nothing happens on finish, so the bar
     * stays where the last tick left it.
     */
    private inner class ProgressTimer(millis: Long) : CountDownTimer(millis, ONE_SECOND) {
        override fun onTick(l: Long) {
            countdownSeconds += 1
            animateProgress()
        }

        override fun onFinish() {}
    }

    private fun animateProgress() {
        // Maps elapsed seconds onto the 0..1000 scale: 10 ticks give 10 * 1000 / 29, which is
        // about 344.8.
        val target = (countdownSeconds.toFloat() * 1000) / videoDurationSeconds
        // Animates from the previous target to the new one over one second, so consecutive ticks
        // join into one smooth fill.
        val animation = ProgressAnimation(findViewById(R.id.video_lesson_noyt_progress_bar), progressOffset, target, "video")
        animation.duration = ONE_SECOND
        findViewById<ProgressBar>(R.id.video_lesson_noyt_progress_bar).startAnimation(animation)

        // Stores the target as the starting point of the next tick's animation.
        progressOffset = target
    }

    private fun showSlowNetworkPopup() {
        // Inflated with the holder as parent for layout parameters only (attach is false); it is
        // added to the holder further down.
        val popupView = layoutInflater.inflate(
            R.layout.popup_bad_network,
            findViewById(R.id.lesson_popup_holder),
            false
        )

        // Set texts
        popupView.findViewById<TextView>(R.id.badnetwork_name).text = getString(R.string.slow_network_title)
        popupView.findViewById<TextView>(R.id.badnetwork_score).text = getString(R.string.slow_network_subtitle)
        popupView.findViewById<TextView>(R.id.badnetwork_desc1).text = getString(R.string.slow_network_desc1)
        popupView.findViewById<TextView>(R.id.badnetwork_desc2).text = getString(R.string.slow_network_desc2)
        popupView.findViewById<Button>(R.id.badnetwork_skip_btn).text = getString(R.string.slow_network_skip_btn)
        popupView.findViewById<Button>(R.id.badnetwork_unlock_btn).text = getString(R.string.slow_network_retry_btn)

        // "Continue without loading" button - exits or finishes the video
        popupView.findViewById<Button>(R.id.badnetwork_skip_btn).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))

            // Skipping behaves like the back button: revision exits, any other mode finishes the
            // video as if it had been watched.
            if (isRevision) {
                exitLesson()
            } else {
                finishVideo()
            }
        }

        // "Try again" button - attempts to load the video
        popupView.findViewById<Button>(R.id.badnetwork_unlock_btn).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            // The popup is cleared before retrying; loadVideo also hides the holder, and the next
            // slow check can add a fresh popup.
            findViewById<FrameLayout>(R.id.lesson_popup_holder).removeAllViews()
            findViewById<FrameLayout>(R.id.lesson_popup_holder).visibility = View.GONE

            loadVideo()
        }

        findViewById<FrameLayout>(R.id.lesson_popup_holder).addView(popupView)
        findViewById<FrameLayout>(R.id.lesson_popup_holder).visibility = View.VISIBLE

        // The fade-in plays on the whole holder, not only on the new popup view.
        val appearAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.lesson_popup_holder).startAnimation(appearAnim)
    }

    private fun loadVideo() {
        // Hides any popup left over from a retry or from "watch more videos" before playback
        // starts.
        findViewById<FrameLayout>(R.id.lesson_popup_holder).visibility = View.GONE

        // Resets the countdown state so the progress bar of a new or reloaded video starts from
        // zero.
        progressTimer?.cancel()
        countdownSeconds = 0
        progressOffset = 0.0f

        // Reads the code fresh for the current videoIndexInLevel; on failure this is one of the
        // "error ..." messages, not a real code.
        videoCode = loadVideoCodeFromFile()
        DebugLog.log(this, "FOLLOW - video ref: " + videoCode)

        // After finishVideo or releaseYouTubePlayer, the player kept by onReady is picked up
        // again, so the view is set up only once.
        if (youtubePlayer == null) {
            youtubePlayer = readyPlayer
        }
        if (youtubePlayer != null) {
            // The slow-network check is scheduled before the load request, so the five seconds
            // count from the request.
            scheduleSlowNetworkCheck()

            youtubePlayer?.loadVideo(videoCode, 0F)
        } else {
            // No player is ready yet; onReady will load the video and schedule the check itself.
            initYouTubePlayer()
        }
    }

    private fun initYouTubePlayer() {
        val thePlayer: YouTubePlayerView = findViewById<View>(R.id.youtube_player_view) as YouTubePlayerView
        // Registering the view as a lifecycle observer lets the player view follow the activity
        // lifecycle.
        lifecycle.addObserver(thePlayer)

        thePlayer.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(player: YouTubePlayer) {
                // Both references are set, so the first load and all later loadVideo calls use
                // this same player instance.
                youtubePlayer = player
                readyPlayer = player

                // Reads the code from the file again instead of using videoCode, so it always
                // matches the current index and mode.
                player.loadVideo(loadVideoCodeFromFile(), 0F)

                scheduleSlowNetworkCheck()
            }

            override fun onStateChange(player: YouTubePlayer, state: PlayerConstants.PlayerState) {
                // Natural end of the video takes the same path as the back button in non-revision
                // mode.
                if (state == PlayerConstants.PlayerState.ENDED) {
                    finishVideo()
                } else if (state == PlayerConstants.PlayerState.PLAYING) {
                    DebugLog.log(this, "FOLLOW - video started")
                    // Starts or resumes the countdown on every PLAYING state, whether or not the
                    // user is leaving.
                    startCountdown()
                    // If the user already chose to leave before playback began, pause() is called on
                    // the player instead of counting the view.
                    if (isLeaving) {
                        player.pause()
                        DebugLog.log(this, "FOLLOW - video paused")
                    }else{
                        hasStartedPlayback = true

                        if(isVideoSeries)
                            // Exactly one of the two analytics events is logged, chosen by series
                            // mode.
                            logSeriesVideoView()
                        else
                            logLessonVideoView()
                    }
                } else if (state == PlayerConstants.PlayerState.UNSTARTED) {
                    DebugLog.log(this, "FOLLOW - video UN started")
                } else if (state == PlayerConstants.PlayerState.BUFFERING) {
                    DebugLog.log(this, "FOLLOW - video buffering")
                }
            }

            override fun onError(player: YouTubePlayer, error: PlayerConstants.PlayerError) {
                DebugLog.log(this, "FOLLOW - video error: $error")
                // Any player error replaces the lesson with an error popup whose only button exits
                // the lesson.
                showPlayerError("Youtube error: $error")
            }
        })
    }

    /**
     * Five seconds after a load request, if playback has not reached PLAYING and the user is not
     * leaving, this calls pause() on the player and offers the slow-network popup.
     */
    private fun scheduleSlowNetworkCheck() {
        // A new Handler replaces the old reference each time; cancelPendingCallbacks clears the
        // callbacks of the handler stored here.
        handler = Handler()
        handler?.postDelayed({
            if (!hasStartedPlayback && !isLeaving) {
                // The pause stops playback from starting behind the popup; "Try again" loads the
                // video again.
                youtubePlayer?.pause()

                showSlowNetworkPopup()
            }
        }, 5000) // 5 seconds delay
    }

    /**
     * The JSON arrays are zero-based, so video 1 reads element 0.
     */
    private fun getZeroBasedVideoIndex(): Int {
        return videoIndexInLevel - 1
    }

    private fun showEndPopup() {
        val endingPopupView = layoutInflater.inflate(R.layout.popup_end_default, findViewById(R.id.lesson_popup_holder), false)

        if(isVideoSeries)
        {
            // In series mode, fewer than 8 unlocked videos means more exist but are locked, so the
            // "no more videos" texts are shown instead of the congratulations.
            if(unlockedVideosInLevel < 8) {
                endingPopupView.findViewById<TextView>(R.id.end_default_name).text = getString(R.string.no_more_videos_title)
                endingPopupView.findViewById<TextView>(R.id.end_default_score).text = getString(R.string.no_more_videos_subtitle)
                endingPopupView.findViewById<TextView>(R.id.end_default_desc1).text = getString(R.string.no_more_videos_desc1)
                endingPopupView.findViewById<TextView>(R.id.end_default_desc2).text = getString(R.string.no_more_videos_desc2)
            } else
            {
                endingPopupView.findViewById<TextView>(R.id.end_default_name).text = getString(R.string.word_congrats)
                endingPopupView.findViewById<TextView>(R.id.end_default_score).text = getString(R.string.all_videos_reviewed_subtitle)
                endingPopupView.findViewById<TextView>(R.id.end_default_desc1).text = getString(R.string.all_videos_reviewed_desc1)
                endingPopupView.findViewById<TextView>(R.id.end_default_desc2).text = getString(R.string.all_videos_reviewed_desc2)
            }
            endingPopupView.findViewById<Button>(R.id.end_default_back_btn).setVisibility(View.GONE)
        }
        else
        {
            endingPopupView.findViewById<TextView>(R.id.end_default_name).text = getString(R.string.word_congrats)
            endingPopupView.findViewById<TextView>(R.id.end_default_score).text = getString(R.string.lesson_ended)
            endingPopupView.findViewById<TextView>(R.id.end_default_desc1).text = getString(R.string.lesson_ended_desc1)
            endingPopupView.findViewById<TextView>(R.id.end_default_desc2).text = getString(R.string.lesson_ended_desc2)
            endingPopupView.findViewById<Button>(R.id.end_default_back_btn).setVisibility(View.VISIBLE)
        }

        // Runs after both branches, so the back button of this popup ends up hidden whichever
        // branch ran above.
        endingPopupView.findViewById<Button>(R.id.end_default_back_btn).setVisibility(View.GONE)

        // "Back" button - returns to course view or MainActivity
        endingPopupView.findViewById<Button>(R.id.end_default_cancel_btn).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this@Activity_Lesson_Video_NoYT, R.anim.blink))

            if (isRevision) {
                exitLesson()
            } else {
                //check if lottery should be shown (unit index modulo nbOfUnitsInTier equals 1)
                val level = LanguageHelper.getLevelFromCode(oCurLanguageSystem.courseName)
                // The bonus value for the course's level is used as the number of units in a tier.
                val nbOfunitsInTier = LanguageHelper.getLevelBonus(level)
                // The lottery shows only for the first unit of a tier: with a tier of 4 units,
                // unit 5 gives 5 % 4 = 1 and opens it, while unit 6 gives 2 and exits.
                if(LanguageHelper.isOptional(oCurLanguageSystem.sourceLanguage) && unitIndex % nbOfunitsInTier == 1) {
                    showLotteryPopup()
                    playLotterySound()
                } else {
                    exitLesson()
                }
            }
        }

        // "Watch more videos" button
        endingPopupView.findViewById<Button>(R.id.end_default_extra_btn).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this@Activity_Lesson_Video_NoYT, R.anim.blink))
            // This reloads the video at the current index. finishVideo dropped the player's
            // reference, so loadVideo reuses the player that was already ready.
            isLeaving = false
            loadVideo()
        }

        findViewById<FrameLayout>(R.id.lesson_popup_holder).addView(endingPopupView)
        findViewById<FrameLayout>(R.id.lesson_popup_holder).visibility = View.VISIBLE
    }

    private fun showLotteryPopup(){
        // These animation fields are first assigned here, so they must not be read before the
        // lottery popup is shown.
        appearAnimation = AnimationUtils.loadAnimation(this@Activity_Lesson_Video_NoYT, R.anim.appear_up)
        fadeInAnimation = AnimationUtils.loadAnimation(this@Activity_Lesson_Video_NoYT, R.anim.fade_in_learning)

        val popupView = layoutInflater.inflate(R.layout.popup_progression_lottery, findViewById(R.id.lesson_popup_holder), false)

        // 1. First hide both lottery content fields
        popupView.findViewById<TextView>(R.id.lottery_name).visibility = View.INVISIBLE
        popupView.findViewById<TextView>(R.id.lottery_title).visibility = View.INVISIBLE

        // 2. Apply Appear Animation after 100ms
        Handler().postDelayed({
            popupView.findViewById<TextView>(R.id.lottery_name)?.startAnimation(appearAnimation)
            popupView.findViewById<TextView>(R.id.lottery_title)?.startAnimation(appearAnimation)

            // Set visibility AFTER animation starts
            popupView.findViewById<TextView>(R.id.lottery_name)?.visibility = View.VISIBLE
            popupView.findViewById<TextView>(R.id.lottery_title)?.visibility = View.VISIBLE
        }, 100)

        // 3. Hide content fields
        popupView.findViewById<TextView>(R.id.lottery_desc1).visibility = View.INVISIBLE
        popupView.findViewById<TextView>(R.id.lottery_desc2).visibility = View.INVISIBLE

        // 4. Apply Fade In Animation after 300ms
        Handler().postDelayed({
            popupView.findViewById<TextView>(R.id.lottery_desc1)?.startAnimation(fadeInAnimation)
            popupView.findViewById<TextView>(R.id.lottery_desc2)?.startAnimation(fadeInAnimation)

            // Set visibility AFTER animation starts
            popupView.findViewById<TextView>(R.id.lottery_desc1)?.visibility = View.VISIBLE
            popupView.findViewById<TextView>(R.id.lottery_desc2)?.visibility = View.VISIBLE
        }, 300)

        // 5. Handle button click
        popupView.findViewById<Button>(R.id.lottery_close_btn).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this@Activity_Lesson_Video_NoYT, R.anim.blink))
            exitLesson()
        }

        // The holder is not made visible here; the end popup that leads here has already shown it.
        findViewById<FrameLayout>(R.id.lesson_popup_holder).addView(popupView)
    }

    private fun showErrorPopup(message: String) {
        val thePopup = layoutInflater.inflate(R.layout.popup_error, findViewById(R.id.lesson_popup_holder), false)
        thePopup.findViewById<TextView>(R.id.error_score).text = getString(R.string.err_default)
        thePopup.findViewById<TextView>(R.id.error_message).text = message

        // Fonts load from app assets on each call; the bold face is used for the title, score and
        // button, and the regular face for the message.
        var boldTypeface = Typeface.createFromAsset(assets, "fonts/raleway_bold.ttf")
        var regularTypeface = Typeface.createFromAsset(assets, "fonts/raleway_regular.ttf")
        thePopup.findViewById<TextView>(R.id.error_name).typeface = boldTypeface
        thePopup.findViewById<TextView>(R.id.error_score).typeface = boldTypeface
        thePopup.findViewById<Button>(R.id.error_close_btn).typeface = boldTypeface
        thePopup.findViewById<TextView>(R.id.error_message).typeface = regularTypeface

        thePopup.findViewById<Button>(R.id.error_close_btn).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this@Activity_Lesson_Video_NoYT, R.anim.blink))
            // Closing an error always leaves the lesson; no retry is offered from this popup.
            exitLesson()
        }

        findViewById<FrameLayout>(R.id.lesson_popup_holder).addView(thePopup)
        findViewById<FrameLayout>(R.id.lesson_popup_holder).visibility = View.VISIBLE

        val appearAnim = AnimationUtils.loadAnimation(this@Activity_Lesson_Video_NoYT, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.lesson_popup_holder).startAnimation(appearAnim)
    }

    private fun finishVideo() {
        // The flag is set before anything else, so a PLAYING callback still in flight pauses
        // instead of logging a view.
        isLeaving = true
        // Cancelling the pending check keeps the slow-network popup from appearing on top of the
        // end popup.
        cancelPendingCallbacks()
        releaseYouTubePlayer()

        // Onboarding skips the sound and popup and goes back to the onboarding screen.
        if(isOnboarding)
        {
            openOnboarding()
            return
        }

        playSuccessSound()

        showEndPopup()
    }

    private fun playSuccessSound() {
        // Frees any earlier sound first, so only one MediaPlayer is held at a time.
        releaseMediaPlayer()

        val resourceId = LanguageHelper.findAudioResource(this, "success_unit")
        if (resourceId != null) {
            try {
                // MediaPlayer.create can return null, hence the safe call; any exception is
                // swallowed so a sound failure never blocks the end popup.
                mediaPlayer = MediaPlayer.create(this, resourceId)
                mediaPlayer?.start()
            } catch (_: Exception) {
            }
        }
    }

    private fun playLotterySound() {
        // Same pattern as the success sound: the old player is freed, then a new one plays the
        // lottery clip.
        releaseMediaPlayer()

        val resourceId = LanguageHelper.findAudioResource(this, "lottery_discover")
        if (resourceId != null) {
            try {
                mediaPlayer = MediaPlayer.create(this, resourceId)
                mediaPlayer?.start()
            } catch (_: Exception) {
            }
        }
    }

    private fun advanceToNextVideo() {
        if (videoIndexInLevel < 8) {
            cancelPendingCallbacks()
            // Reset so the slow-network check for the next video waits for its own PLAYING state.
            hasStartedPlayback = false
            // Moves to the next position; loadVideo then reads the code at the new index from the
            // same level's array.
            videoIndexInLevel++
            val nextVideoTitle = findViewById<TextView>(R.id.video_lesson_noyt_explanations_small)
            if (nextVideoTitle != null) {
                nextVideoTitle.text = getString(R.string.word_video).uppercase(java.util.Locale.ROOT) + " " + videoIndexInLevel
            }
            loadVideo()
        } else {
            releaseYouTubePlayer()
            showEndPopup()
        }
    }

    private fun loadVideoCodeFromFile(): String {

        // onboarding uses a fixed video code
        if(isOnboarding)
            return getFallbackVideoCode()

        var jsonText = ""
        var inputStream: InputStream? = null
        var reader: BufferedReader? = null

        DebugLog.log(this, "FOLLOW - get lesson video data fom packaged file - language: ${oCurLanguageSystem.courseName}")

        // Only these two course names map to a raw file; any other course gets an empty name.
        val fileName = when(oCurLanguageSystem.courseName) {
            "english_adv" -> "english_adv_video_data"
            "spanish_adv" -> "spanish_adv_video_data"

            else -> ""
        }

        try {
            // An empty or unknown name makes getIdentifier return 0, and openRawResource then
            // throws NotFoundException, which returns "error file not found".
            inputStream = resources.openRawResource(resources.getIdentifier(fileName, "raw", packageName))
            if (inputStream != null) {
                reader = BufferedReader(InputStreamReader(inputStream))
                val stringBuilder = StringBuilder()
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }

                jsonText = stringBuilder.toString()
            }

        } catch (e: android.content.res.Resources.NotFoundException) {
            DebugLog.log(this, "File not found: $e")

            return "error file not found"

        } catch (e: IOException) {
            DebugLog.log(this, "Can not read file: $e")

            return "error can not read file"
        } finally {
            // The stream is closed on success and on both caught failures.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()

                    return "error other"
                }
            }
        }

        // An empty file is reported as its own message string instead of reaching the JSON parser.
        if(jsonText.length <= 0) {
            DebugLog.log(this, "FOLLOW - no lesson video found")

            return "error file content is empty"
        }

        val fileContent = JSONObject(jsonText)

        // The file is expected to hold one array per level, keyed "level" plus the number:
        // levelIndex 2 with video 3 reads element 2 of "level2".
        val videoArrayKey = "level" + levelIndex
        val videoArray = fileContent.getJSONArray(videoArrayKey)
        val videoIndex = getZeroBasedVideoIndex()

        return videoArray.getJSONObject(videoIndex).getString("videoCode")

    }

    private fun getFallbackVideoCode(): String {
        return "9cDhtp3CogU";
    }

    // MediaPlayer cleanup
    fun releaseMediaPlayer() {
        // Stop, reset and release run in that order, and the reference is then cleared, so calling
        // this twice is harmless.
        mediaPlayer?.apply {
            stop()
            reset()
            release()
        }
        mediaPlayer = null
    }



    // ===== NAVIGATION & LIFECYCLE METHODS =====

    private fun exitLesson() {
        // Set first, like in finishVideo, so late player callbacks and the delayed check stay
        // silent while the activity leaves.
        isLeaving = true

        // RELEASE PLAYER to stop audio immediately
        releaseYouTubePlayer()

        cancelPendingCallbacks()

        // Onboarding users return to onboarding; everyone else goes to the main screen.
        if(isOnboarding)
            openOnboarding()
        else
            openMainActivity()
    }

    private fun openOnboarding() {
        val intent = Intent(this, OnboardingActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // finish() removes this lesson from the back stack, so back on the next screen does not
        // return here.
        finish()
    }

    private fun openSplashActivity() {
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun openMainActivity() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun cancelPendingCallbacks() {
        // Passing null removes every pending callback and message of this handler, which here is
        // the slow-network check.
        handler?.removeCallbacksAndMessages(null)
    }

    private fun releaseYouTubePlayer() {
        // Pauses rather than destroys: the instance stays in readyPlayer for later reloads.
        youtubePlayer?.pause()
        youtubePlayer = null
    }

    private fun showPlayerError(message: String) {
        showErrorPopup(message)
    }

    // ===== ANALYTICS METHODS =====

    /**
     * Logs a view of a video in the Video Series.
     */
    private fun logSeriesVideoView() {
        val sourceLanguage = oCurLanguageSystem.sourceLanguage
        val courseName = oCurLanguageSystem.courseName
        // Joins the two values with an underscore: source "a" and course "b" give "a_b".
        val langSystem = "${sourceLanguage}_${courseName}"

        // Analytics failures are swallowed so logging can never interrupt playback.
        try {
            val analytics = AnalyticsLogger(this.applicationContext)
            val bundle = Bundle().apply {
                putString("source_lang", sourceLanguage)
                putString("target_lang", courseName)
                putString("lang_system", langSystem)
                putInt("level_index", levelIndex)
                putInt("video_index_in_level", videoIndexInLevel)
            }

            analytics.logEvent("series_video_view", bundle)

        } catch (e: Exception) {

        }
    }

    /**
     * Same fields as the series event, logged under the lesson event name for non-series videos.
     */
    private fun logLessonVideoView() {
        val sourceLanguage = oCurLanguageSystem.sourceLanguage
        val courseName = oCurLanguageSystem.courseName
        val langSystem = "${sourceLanguage}_${courseName}"

        try {
            val analytics = AnalyticsLogger(this.applicationContext)
            val bundle = Bundle().apply {
                putString("source_lang", sourceLanguage)
                putString("target_lang", courseName)
                putString("lang_system", langSystem)
                putInt("level_index", levelIndex)
                putInt("video_index_in_level", videoIndexInLevel)
            }

            analytics.logEvent("lesson_video_view", bundle)

        } catch (e: Exception) {
            
        }
    }

    /**
     * Back always exits through exitLesson, so the player is paused and callbacks cancelled the
     * same way as with the buttons.
     */
    override fun onBackPressed() {
        exitLesson()
    }

    /**
     * The sound player is freed here, and pending handler callbacks and the progress timer are
     * cancelled.
     */
    override fun onDestroy() {
        releaseMediaPlayer()
        cancelPendingCallbacks()
        progressTimer?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Used both as the timer tick interval and as the length of each progress animation.
         */
        private const val ONE_SECOND = 1000L
    }

}
