/*
 * Shows one expression taken from the activity's settings and lets the learner say whether they
 * knew it, then reports that choice to the host through AskListener. onAttach demands the
 * listener, onCreate reads the launch flags and the current language and expression, and
 * onViewCreated wires the clicks, fills the views and, when time-limited, starts a 7-second
 * countdown that drains the progress bar. In ask-only mode a first "know" tap only reveals the
 * answer; the report waits for the next tap. Revealing the answer, or tapping the answer area,
 * plays the expression's audio through a single MediaPlayer that is released before each new sound
 * and on destroy.
 */
package app.lesson2

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.io.File

class AskFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDestroy; every call goes through ?. so nothing is reported
     * once it is null.
     */
    private var listener: AskListener? = null
    /**
     * Assigned in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var expression: Expression

    private var expressionText = ""
    private var player: MediaPlayer? = null
    private var state: Language = Language()
    /**
     * Comes from the ARG_IS_LEARNING argument and decides both the progress bar's visibility and
     * whether the countdown starts.
     */
    private var timeLimited = false
    /**
     * With the 100 ms tick interval used in startCountdown, this gives about 70 progress updates.
     */
    private val timeLimitMillis = 7000L
    private var timerRunning = false
    private var timerPaused = false
    private var askOnly = false
    /**
     * Keeps the learner's first choice so that the tap after the answer is shown can report it.
     */
    private var knewAnswer = false
    /**
     * Once true, the next "know" tap reports knewAnswer instead of recording a new choice.
     */
    private var answerShown = false
    private var preferBundledSounds = true
    private var globalTimer: CountDownTimer? = null

    /**
     * The timer is cancelled here so that no further ticks arrive once the fragment is gone, and
     * the player is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelGlobalTimer()
        stopSound()
        listener = null
    }

    /**
     * Calling this with no timer only clears timerRunning, so it can be called more than once.
     */
    private fun cancelGlobalTimer() {
        globalTimer?.cancel()
        globalTimer = null
        timerRunning = false
    }


    /**
     * Hides the three "don't know" controls, leaving only the know button, which showAnswer
     * relabels as "next".
     */
    private fun hideAnswerViews() {
        requireView().findViewById<Button>(ViewIds.dontKnowButton).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.dontKnowText).visibility = View.GONE
        requireView().findViewById<ImageView>(ViewIds.dontKnowIcon).visibility = View.GONE
    }

    /**
     * Trace: with askOnly false, one tap reports true. With askOnly true, the first tap sets
     * knewAnswer and reveals the answer, and a second tap reports true. After "don't know",
     * knewAnswer is false, so the following tap reports false.
     */
    private fun onKnowClick(view: View) {
        val anim = AnimationUtils.loadAnimation(activity, R.anim.blink)
        requireView().findViewById<Button>(ViewIds.knowButton).startAnimation(anim)
        // Any tap on this button stops the countdown, including the first one in ask-only mode.
        if (timeLimited) cancelGlobalTimer()
        if (answerShown) {
            listener?.onAnswered(knewAnswer)
        } else {
            knewAnswer = true
            if (askOnly) {
                showAnswer()
            } else {
                listener?.onAnswered(true)
            }

        }
    }

    /**
     * Leaves the countdown running; only a later tap on the know button cancels it.
     */
    private fun onDontKnowClick(view: View) {
        knewAnswer = false
        showAnswer()
    }

    /**
     * Lets the learner replay the sound by tapping the revealed answer area.
     */
    private fun onExpressionClick(view: View) {
        val anim = AnimationUtils.loadAnimation(activity, R.anim.blink)
        requireView().findViewById<ImageView>(ViewIds.answerSoundIcon).startAnimation(anim)
        playCurrentExpression()
    }

    private fun bindListeners() {
        requireView().findViewById<Button>(ViewIds.dontKnowButton).setOnClickListener { view -> onDontKnowClick(view) }
        requireView().findViewById<Button>(ViewIds.knowButton).setOnClickListener { view -> onKnowClick(view) }
        requireView().findViewById<ConstraintLayout>(ViewIds.answerLayout).setOnClickListener { view -> onExpressionClick(view) }
    }

    private fun initGlobalTimer() {
        DebugLog.log(this, "FOLLOW - init global timer")
        startCountdown()
        timerRunning = true
    }


    /**
     * Fades the answer in over 400 ms and turns the know button into "next". Setting answerShown
     * here is what makes the next know tap report the result.
     */
    private fun showAnswer() {

        requireView().findViewById<ConstraintLayout>(ViewIds.answerLayout).visibility = View.VISIBLE

        val anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        anim.duration = 400
        requireView().findViewById<ConstraintLayout>(ViewIds.answerLayout).startAnimation(anim)
        requireView().findViewById<Button>(ViewIds.dontKnowButton).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.knowText).text = getString(R.string.word_next).capitalize()
        hideAnswerViews()
        answerShown = true
        playCurrentExpression()
    }

    private fun playCurrentExpression() {
        val audioFile = expression.audioFileName
        // activity!! throws if the fragment is no longer attached when a sound is requested.
        playExpressionSound(activity!!, audioFile)
    }

    /**
     * Any playing sound is released first, so at most one player exists at a time. When
     * preferBundledSounds is true, the bundled resource is tried before the file in the private
     * "sounds" directory; otherwise the file is tried first. The other source is only a fallback.
     */
    private fun playExpressionSound(machineContext: Context, audioFile: String) {
        stopSound()
        if (preferBundledSounds) {
            if (!playFromResources(machineContext, audioFile)) playFromFile(machineContext, audioFile)
        } else {
            if (!playFromFile(machineContext, audioFile)) playFromResources(machineContext, audioFile)
        }
    }

    /**
     * Returns true only if MediaPlayer.create produced a player. It returns false when no resource
     * matches, when create returns null, or when an exception is thrown, so that the caller tries
     * the file instead.
     */
    private fun playFromResources(machineContext: Context, audioFile: String): Boolean {
        LanguageHelper.findAudioResource(activity!!, audioFile)?.let {
            try {
                player = MediaPlayer.create(machineContext, it)
                player?.start()
                return player != null
            } catch (e: Exception) {
                return false
            }
        } ?: run {
            return false
        }
    }

    /**
     * Looks for "<expressionId>.mp3" in the app-private "sounds" directory. It returns false when
     * the file is missing or cannot be played, so the caller falls back to the bundled resource.
     */
    private fun playFromFile(machineContext: Context, expressionId: String): Boolean {
        val directory = machineContext.getDir("sounds", Context.MODE_PRIVATE)
        val file = File(directory, "$expressionId.mp3")
        if (file.exists()) {
            val uri = Uri.fromFile(file)
            try {
                player = MediaPlayer.create(machineContext, uri)
                player?.start()
                return player != null
            } catch (e: Exception) {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Stops, resets and releases the player, then nulls it, so that playExpressionSound can create
     * a fresh one.
     */
    fun stopSound() {
        if (player != null) {
            player?.stop()
            player?.reset()
            player?.release()
            player = null
        }
    }

    /**
     * Must run after the view exists, because every step uses requireView().
     */
    private fun setupViews() {
        showExpressionParts()
        showButtons()
        if (timeLimited) {
            requireView().findViewById<ProgressBar>(ViewIds.timerProgressBar).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the bar's space, so the layout matches the
            // time-limited screen.
            requireView().findViewById<ProgressBar>(ViewIds.timerProgressBar).visibility = View.INVISIBLE
        }
        showExpression()
        requireView().findViewById<TextView>(ViewIds.knowText).text = getString(R.string.learn_i_know_button)
        requireView().findViewById<TextView>(ViewIds.dontKnowText).text = getString(R.string.learn_i_dont_know_button)
    }

    private fun showExpression() {
        // The answer stays hidden until showAnswer makes it visible.
        requireView().findViewById<ConstraintLayout>(ViewIds.answerLayout).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(ViewIds.languageText).text = state.label.capitalize()
        requireView().findViewById<TextView>(ViewIds.targetExpressionText).text = expression.targetExpression
    }

    /**
     * It searches up to three '(' positions for a parenthesised group that ends the string. For
     * "aller (verbe)" the first ')' is at index 12, which is length-1, so it shows "aller" and a
     * fixed part "Verbe". For "faire (qqch) (fam.)" the first ')' is not last, so the second '('
     * is used, giving "faire (qqch)" and "Fam.". If none of the three groups closes at the end,
     * the whole text is shown and the fixed part is hidden.
     */
    private fun showExpressionParts() {
        // A trailing part in parentheses is shown apart from the rest of the source expression
        var sourceExpression = expression.sourceExpression.trim()
        val length = sourceExpression.length
        val indexOfLeftParenthesis = sourceExpression.indexOf("(")
        if (indexOfLeftParenthesis == -1) {
            requireView().findViewById<TextView>(ViewIds.fixedPartText).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpression
            return
        }
        val indexOfRightParenthesis = sourceExpression.indexOf(")")
        if (indexOfRightParenthesis == -1 || indexOfRightParenthesis != (length - 1)) {
            val secondParenthesisIndex = sourceExpression.indexOf("(", indexOfLeftParenthesis + 1)
            val thirdParenthesisIndex = sourceExpression.indexOf(")", secondParenthesisIndex + 1)
            if (secondParenthesisIndex == -1 || thirdParenthesisIndex != (length - 1)) {
                val fourthParenthesisIndex = sourceExpression.indexOf("(", secondParenthesisIndex + 1)
                val fifthParenthesisIndex = sourceExpression.indexOf(")", fourthParenthesisIndex + 1)
                if (fourthParenthesisIndex == -1 || fifthParenthesisIndex != (length - 1)) {
                    requireView().findViewById<TextView>(ViewIds.fixedPartText).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpression
                    return
                } else {
                    // Every '(' and ')' from the split point onward is removed, so nested
                    // parentheses inside the fixed part disappear too.
                    val fixedText = sourceExpression.substring(fourthParenthesisIndex, length).replace("(", "").replace(")", "")
                    sourceExpression = sourceExpression.substring(0, fourthParenthesisIndex)
                    val shortText = sourceExpression.trim()
                    requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = shortText
                    requireView().findViewById<TextView>(ViewIds.fixedPartText).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.fixedPartText).text = fixedText.trim().capitalize()
                    return
                }
            } else {
                val fixedText = sourceExpression.substring(secondParenthesisIndex, length).replace("(", "").replace(")", "")
                sourceExpression = sourceExpression.substring(0, secondParenthesisIndex)
                val shortText = sourceExpression.trim()
                requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = shortText
                requireView().findViewById<TextView>(ViewIds.fixedPartText).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.fixedPartText).text = fixedText.trim().capitalize()
                return

            }
        } else {
            val fixedText = sourceExpression.substring(indexOfLeftParenthesis, length).replace("(", "").replace(")", "")
            sourceExpression = sourceExpression.substring(0, indexOfLeftParenthesis)
            val shortText = sourceExpression.trim()
            requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = shortText
            requireView().findViewById<TextView>(ViewIds.fixedPartText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.fixedPartText).text = fixedText.trim().capitalize()
            return
        }

    }

    /**
     * Reverses hideAnswerViews for a fresh question.
     */
    private fun showButtons() {
        requireView().findViewById<Button>(ViewIds.dontKnowButton).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.dontKnowText).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(ViewIds.dontKnowIcon).visibility = View.VISIBLE
    }


    /**
     * Each tick maps the remaining time to a percentage. For example, msLeft 3500 gives
     * 3500*100/7000 = 50.
     */
    private fun startCountdown() {
        DebugLog.log(this, "FOLLOW - start global timer")
        // The first parameter is the total time needed to reach the time limit, second is interval between notifications.

        globalTimer = object : CountDownTimer(timeLimitMillis, 100) {
            override fun onFinish() {}
            override fun onTick(msLeft: Long) {
                var timeRatio: Int = ((msLeft * 100) / timeLimitMillis).toInt()  // Ratio between remaining time and total time required
                // view?. turns a tick that arrives after the view is destroyed into a no-op.
                view?.findViewById<ProgressBar>(ViewIds.timerProgressBar)?.progress = timeRatio
            }
        }.start()
        timerPaused = false
    }


    /**
     * Listeners and views are set up before the countdown, so the progress bar's visibility is
     * already decided when ticks begin.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        setupViews()
        if (timeLimited) initGlobalTimer()
    }

    /**
     * A host that does not implement AskListener fails right away with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AskListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnAskFragmentInteraction")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, both flags stay false.
        arguments?.let {
            timeLimited = it.getBoolean(ARG_IS_LEARNING)
            askOnly = it.getBoolean(ARG_ASK_ONLY)
        }
        // All three settings reads need the activity; activity!! throws if it is absent.
        state = activity!!.getSettings().currentLanguage()
        preferBundledSounds = activity!!.getSettings().prefersBundledSounds()
        expression = activity!!.getSettings().currentExpression()
        expressionText = expression.targetLanguage
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ask, container, false)
    }

    interface AskListener {
        fun onAnswered(answeredWell: Boolean)
    }

    companion object {
        private const val ARG_IS_LEARNING = "isTimeLimited"
        private const val ARG_ASK_ONLY: String = "askOnly"

        /**
         * Both flags go into the arguments Bundle, which onCreate reads back.
         */
        fun newInstance(isTimeLimited: Boolean, askOnly: Boolean): AskFragment {
            val fragment = AskFragment()
            val args = Bundle()
            args.putBoolean(ARG_IS_LEARNING, isTimeLimited)
            args.putBoolean(ARG_ASK_ONLY, askOnly)
            fragment.arguments = args
            return fragment
        }
    }

}
