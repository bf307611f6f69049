/*
 * Runs an audio dictation exercise: it plays the expression's sound, takes a typed answer and
 * reports to the host, through ResultListener, whether the answer matches any accepted target
 * expression. onCreate reads the time-limit flag and the expression, and onViewCreated then wires
 * the listeners, resets the view, plays the sound and, when time-limited, starts a 7-second
 * countdown. Typing in the phrase field pauses that countdown and restarts a 1.2-second idle
 * timer, which resumes the countdown from the time left when it finishes. When the countdown runs
 * out, the answer is checked automatically.
 */
package app.lesson2

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo

import androidx.fragment.app.Fragment

import app.model.Expression
import app.model.Language
import app.progress.LanguageHelper
import app.progress.getSettings
import app.progress.hideKeyboard
import app.progress.log
import app.progress.normalizeText
import app.progress.showKeyboard

import kotlinx.android.synthetic.main.fragment_audio.*

import java.io.File
import java.util.Locale

class AudioPracticeFragment : Fragment() {

    private lateinit var expression: Expression

    private var timeLimited: Boolean = false

    private var listener: ResultListener? = null

    /**
     * Accepted answers, split from targetExpressions on ";". When this is null, checkAnswer
     * reports an error for any answer.
     */
    private var words: List<String>? = null

    private var wordMode: Boolean = false

    private var mediaPlayer: MediaPlayer? = null

    private var progressTimer: CountDownTimer? = null

    private var viewTimer: CountDownTimer? = null

    /**
     * True between pauseProgressBar and the next startProgressBar, so a burst of keystrokes pauses
     * the countdown only once.
     */
    private var isGlobalTimerPause = false

    /**
     * Set only by setupProgressBar and cleared by stopTimers, so typing affects timers only in a
     * timed session whose answer has not yet been checked.
     */
    private var timerRunning = false

    private var preferResourceSound = true

    private val totalTime = 7000L
    /**
     * Holds the milliseconds left at the last tick, so a paused countdown can resume; it stays -1
     * until setupProgressBar runs.
     */
    private var timeRemaining = -1L

    private var language: Language = Language()

    private fun checkAnswer() {
        // Stopping both timers first keeps a later countdown finish or idle-timer finish from
        // running a second check.
        stopTimers()

        val answer =
            if (wordMode) {
                with(ui_et_words.text.toString()) {
                    if (isNotEmpty()) {
                        // Runs of whitespace collapse to one space. For example, "  le   chat "
                        // becomes "le chat", and with before-text "je vois" the answer becomes "je
                        // vois le chat".
                        val word = trim().replace("\\s+".toRegex(), " ")

                        val before = with(ui_tv_word_before.text) {
                            if (!isNullOrEmpty()) "$this " else ""
                        }
                        val after = with(ui_tv_word_after.text) {
                            if (!isNullOrEmpty()) " $this" else ""
                        }
                        "$before$word$after"
                    } else
                        this
                }
            } else {
                // If the phrase field is null, the answer falls back to "...", which is non-empty
                // and is therefore compared like a real answer.
                ui_et_phrase_solo?.let {
                    with(it.text.toString()) {
                        trim().replace("\\s+".toRegex(), " ")
                    }
                } ?: "..."
            }

        if (answer.isNotEmpty()) {
            // Apostrophes become spaces before all spaces are removed, so "l'eau" and "l eau"
            // compare the same, apart from anything normalizeText changes.
            val correct = words?.any { expression ->
                val expected = expression.replace("'", " ").normalizeText()
                    .lowercase(Locale.getDefault()).replace(" ", "")
                val given = answer.replace("'", " ").normalizeText()
                    .lowercase(Locale.getDefault()).replace(" ", "")
                // second, looser comparison after substituting similar letters
                expected == given ||
                        expected.replace("k", "j").replace("s", "z").replace("z", "e").replace("d", "e")
                            .replace("e", "r").replace("l", "o").replace("v", "b").replace("b", "n")
                            .replace("c", "x") ==
                        given.replace("k", "j").replace("s", "z").replace("z", "e").replace("d", "e")
                            .replace("e", "r").replace("l", "o").replace("v", "b").replace("b", "n")
                            .replace("c", "x")
            }
            // The flag means error, so it is true when nothing matched or when words is null.
            listener?.onResult((correct != true), answer)

            if (wordMode)
                ui_et_words.hideKeyboard()
            else
                ui_et_phrase_solo.hideKeyboard()
        } else {
            // An empty answer is reported as an error without any comparison.
            listener?.onResult(true, answer)
            if (wordMode)
                ui_et_words.hideKeyboard()
            else
                ui_et_phrase_solo.hideKeyboard()
        }
    }

    /**
     * Clearing timerRunning here stops later typing from pausing or restarting the countdown.
     */
    private fun stopTimers() {
        progressTimer?.cancel()
        progressTimer = null
        viewTimer?.cancel()
        viewTimer = null
        timerRunning = false
    }

    /**
     * Resets the view to single-phrase mode, reloads the accepted answers, clears the field and
     * plays the sound. The answer layout is only made invisible, so it keeps its space.
     */
    private fun setupFrameView() {
        ui_tv_target_expression.text = language.label.capitalize()
        words = expression.targetExpressions?.split(";")
        ui_et_phrase_solo.setText("")

        wordMode = false

        ui_et_phrase_solo.visibility = View.VISIBLE
        ui_layout_answer.visibility = View.INVISIBLE

        ui_et_phrase_solo?.showKeyboard()
        if (timeLimited) ui_progress_bar.visibility = View.VISIBLE
        else ui_progress_bar.visibility = View.INVISIBLE

        playExpressionSound()
    }

    private fun setupProgressBar() {
        log("FOLLOW - init global timer")
        timeRemaining = totalTime
        startProgressBar(timeRemaining)
        timerRunning = true
    }

    private fun pauseProgressBar() {
        log("FOLLOW - pause global timer")
        progressTimer?.cancel()
        isGlobalTimerPause = true
    }

    /**
     * Each start creates a new ProgressTimer for the given number of milliseconds, because a
     * cancelled CountDownTimer cannot continue where it stopped.
     */
    private fun startProgressBar(millis: Long) {
        log("FOLLOW - start global timer")
        progressTimer = ProgressTimer(millis).apply { start() }
        isGlobalTimerPause = false
    }

    /**
     * Ticks every 100 ms. Progress is scaled to totalTime, not to the timer's own length, so after
     * a resume the bar continues from where it paused; with 3500 ms left it shows 100*3500/7000 =
     * 50.
     */
    inner class ProgressTimer(millis: Long) : CountDownTimer(millis, 100L) {
        override fun onTick(millisUntilFinished: Long) {
            val progress = (100 * millisUntilFinished / totalTime).toInt()
            // The synthetic view can be null once the view is gone, so the bar is only updated
            // when it still exists.
            with(ui_progress_bar) {
                if (this != null) {
                    this.progress = progress
                }
            }
            timeRemaining = millisUntilFinished
        }

        override fun onFinish() {
            checkAnswer()
        }
    }

    /**
     * Releasing first keeps only one player alive. The preferred source is tried first, and the
     * other source is tried only when the first fails.
     */
    private fun playSound(context: Context, codeId: String) {
        releasePlayer()

        if (preferResourceSound) {
            if (!playBundledSound(context, codeId))
                playDownloadedSound(context, codeId)
        } else {
            if (!playDownloadedSound(context, codeId))
                playBundledSound(context, codeId)
        }
    }

    /**
     * Looks for "<codeId>.mp3" in the app-private "sounds" directory. It returns true only when a
     * player was created, and an exception counts as not found, so the caller falls back.
     */
    private fun playDownloadedSound(context: Context, codeId: String): Boolean {
        val dir = context.getDir("sounds", Context.MODE_PRIVATE)
        val file = File(dir, "${codeId}.mp3")
        var found = false
        if (file.exists()) {
            val uri = Uri.fromFile(file)

            try {
                mediaPlayer = MediaPlayer.create(context, uri)
                found = mediaPlayer != null

                mediaPlayer?.start()
            } catch (e: Exception) {
                found = false
            }
        }
        return found
    }

    /**
     * A null resource from LanguageHelper, a null player or an exception all return false.
     */
    private fun playBundledSound(context: Context, codeId: String): Boolean {
        var found: Boolean
        val res = LanguageHelper.getBundledSoundRes(activity!!, codeId)
        found = res != null
        if (res != null) {
            try {
                mediaPlayer = MediaPlayer.create(context, res)
                found = mediaPlayer != null

                mediaPlayer?.start()
            } catch (e: Exception) {
                found = false
            }
        }
        return found
    }

    /**
     * Restarted on every text change, so the countdown resumes only 1.2 s after the last
     * keystroke.
     */
    private fun setupViewTimer() {
        log("FOLLOW - renew letter timer")
        viewTimer?.cancel()
        startViewTimer()
    }

    private fun startViewTimer() {
        log("FOLLOW - start letter timer")
        viewTimer = ViewTimer().apply { start() }
    }

    /**
     * Only the finish matters: it resumes the paused countdown.
     */
    inner class ViewTimer : CountDownTimer(1200L, 100) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            resumeProgressBar()
        }
    }

    private fun resumeProgressBar() {
        log("FOLLOW - resume global timer")
        startProgressBar(timeRemaining)
    }

    private fun playExpressionSound() {
        val codeId = expression.codeId
        playSound(activity!!, codeId)
    }

    /**
     * Stopping the timers here keeps a pending finish from calling checkAnswer after the fragment
     * has detached.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        releasePlayer()
        stopTimers()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()

        setupFrameView()

        if (timeLimited) setupProgressBar()
    }

    /**
     * Stops, resets and releases the player, then drops the reference so the next playSound starts
     * clean.
     */
    fun releasePlayer() {
        mediaPlayer?.let {
            it.stop()
            it.reset()
            it.release()
            mediaPlayer = null
        }
    }

    fun setupListeners() {
        ui_btn_check.setOnClickListener {
            val anim = AnimationUtils.loadAnimation(activity, com.jalranix.app_fr.R.anim.blink)
            ui_tv_check.startAnimation(anim)

            checkAnswer()
        }

        // Done or Enter submits the answer. An Enter key arrives as both a down event and an up
        // event, so only the down event (or an action with no event) checks, but both are
        // consumed.
        ui_et_words.setOnEditorActionListener { _, actionId, event ->
            var consumed = false
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.action == KeyEvent.ACTION_DOWN) checkAnswer()
                consumed = true
            }
            consumed
        }


        ui_et_phrase_solo.setOnEditorActionListener { _, actionId, event ->
            var consumed = false
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.action == KeyEvent.ACTION_DOWN) checkAnswer()
                consumed = true
            }
            consumed
        }

        ui_et_phrase_solo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                if (timerRunning) {
                    // Pauses only if not already paused, then restarts the idle timer.
                    if (!isGlobalTimerPause) {
                        pauseProgressBar()
                    }
                    setupViewTimer()
                }
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })

        ui_layout_play.setOnClickListener {
            val anim = AnimationUtils.loadAnimation(activity, com.jalranix.app_fr.R.anim.blink)
            ui_iv_play.startAnimation(anim)

            playExpressionSound()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ResultListener; otherwise attaching fails at once.
        if (context is ResultListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement Listener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            timeLimited = it.getBoolean("isTimeLimited")
        }
        // Requires an attached activity; the expression comes from the stored settings, not from
        // the arguments.
        expression = activity!!.getSettings().expression
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            com.jalranix.app_fr.R.layout.fragment_audio,
            container,
            false
        )
    }

    /**
     * The receiver gets error = true for a wrong or empty answer, together with the answer text as
     * it was built.
     */
    interface ResultListener {
        fun onResult(error: Boolean, answer: String)
    }

    companion object {
        /**
         * Storing the flag in arguments lets onCreate read it again when the fragment is
         * recreated.
         */
        fun newInstance(timeLimited: Boolean) =
            AudioPracticeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isTimeLimited", timeLimited)
                }
            }
    }
}
