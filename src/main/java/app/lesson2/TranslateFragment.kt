/*
 * Runs one translation exercise: it shows a source expression, takes the typed answer and reports
 * to the host whether it matches any accepted target. onCreate reads the arguments and the current
 * settings, and onViewCreated wires the listeners, fills the screen and, for timed lessons, starts
 * a 7-second countdown. Typing pauses that countdown and starts a 1.2-second idle timer, so the
 * countdown only runs while the user is not typing. The answer is checked on the button, on the
 * keyboard's Done or Enter key, or when the countdown ends. The result goes to the attached
 * Listener.
 */
package app.lesson2

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.LanguageHelper
import app.progress.getSettings
import app.progress.hideKeyboard
import app.progress.logDebug
import app.progress.normalizeText
import app.progress.showKeyboard
import com.jalranix.app_fr.R
import java.util.Locale

class TranslateFragment() : Fragment() {

    /**
     * The host activity must implement this to receive the result and skip requests; onAttach only
     * stores it when the context implements it.
     */
    interface Listener {
        fun onResult2(isWrong: Boolean, expressionUserWrote: String)

        fun onSkipRequested()
    }

    private var listener: Listener? = null
    /**
     * Milliseconds left on the countdown, updated on each tick, so resuming continues from the
     * last tick rather than from the start.
     */
    private var remainingTime: Long = -1
    /**
     * True from the start of a timed countdown until cancelTimers; while false, typing does not
     * touch the timers.
     */
    private var globalRunning: Boolean = false
    private lateinit var expression: Expression
    private var progress = Language()
    private var isTimeLimited: Boolean = false
    private var loopType: String = ""
    private var lessonType: String = ""
    private var expressionParts: List<String>? = null
    private var globalTimer: CountDownTimer? = null
    private var letterTimer: CountDownTimer? = null
    private var globalPaused: Boolean = false
    /**
     * Full countdown length in milliseconds, also the denominator for the progress bar percentage.
     */
    private val totalTime: Long = 7000
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isTimeLimited = it.getBoolean(IS_TIME_LIMITED)
            loopType = it.getString(LOOP_TYPE, "")
            lessonType = it.getString(LESSON_TYPE, "")
        }
        progress = this.requireActivity().getSettings().currentLanguage
        expression = this.requireActivity().getSettings().expression
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_translate_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        updateUi()

        if (isTimeLimited) startGlobalTimer()
    }

    private fun startGlobalTimer() {
        logDebug("FOLLOW - init global timer")
        remainingTime = totalTime
        startGlobalTimerFrom(remainingTime)
        // The flag is set only after updateUi has cleared the input, so that setText("") does not
        // pause the countdown before it has begun.
        globalRunning = true
    }

    private fun startGlobalTimerFrom(millis: Long) {
        logDebug("FOLLOW - start global timer")
        globalTimer = GlobalTimer(millis)
        globalTimer?.start()
        globalPaused = false
    }

    /**
     * CountDownTimer cannot be paused, so pausing cancels it and relies on remainingTime to
     * rebuild it later.
     */
    private fun pauseGlobalTimer() {
        logDebug("FOLLOW - pause global timer")
        globalTimer?.cancel()
        globalPaused = true
    }

    private fun resumeGlobalTimer() {
        logDebug("FOLLOW - resume global timer")
        startGlobalTimerFrom(remainingTime)
    }

    /**
     * The idle timer runs 1.2 s after the last keystroke and then restarts the countdown from
     * remainingTime.
     */
    private fun startLetterTimer() {
        logDebug("FOLLOW - start letter timer")
        letterTimer = object : CountDownTimer(1200, 100) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                resumeGlobalTimer()
            }
        }
        letterTimer?.start()
    }

    /**
     * Each keystroke cancels the pending idle timer and starts a new one, so the countdown resumes
     * only 1.2 s after the last change.
     */
    private fun renewLetterTimer() {
        logDebug("FOLLOW - renew letter timer")
        letterTimer?.cancel()
        startLetterTimer()
    }

    private fun setupListeners() {
        requireView().findViewById<Button>(ViewIds.checkButton).setOnClickListener {
            checkAnswer()
        }
        requireView().findViewById<Button>(ViewIds.skipButton).setOnClickListener {
            listener!!.onSkipRequested()
        }

        requireView().findViewById<EditText>(ViewIds.answerInput).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The first keystroke pauses the countdown, and every keystroke restarts the idle
                // timer.
                if (globalRunning) {
                    if (!globalPaused) {
                        pauseGlobalTimer()
                    }
                    renewLetterTimer()
                }
            }
        })

        requireView().findViewById<EditText>(ViewIds.answerInput)?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // A hardware Enter sends both a down and an up event, so only the down event, or
                // an IME action with no event, triggers the check, which avoids checking twice.
                // Returning true consumes the action.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) checkAnswer()
                true
            } else false
        }
    }

    private fun checkAnswer() {
        // Timers are cancelled first so the countdown's onFinish cannot run the check a second
        // time.
        cancelTimers()
        val editText = view?.findViewById<EditText>(ViewIds.answerInput)
        // Trims and collapses inner runs of whitespace to one space, for example "  je   suis "
        // becomes "je suis", which is also the text reported to the host.
        val sanitizedExpressionUserWrote = editText?.text?.toString()?.trim()?.replace("\\s+".toRegex(), " ") ?: ""

        var isWrong = true
        if (sanitizedExpressionUserWrote.isNotEmpty()) {
            // Each ';'-separated target is compared after turning apostrophes into spaces,
            // normalizing, lowercasing and removing all spaces. A match either exactly or after
            // replaceSimilars clears isWrong. return@forEach only moves on to the next target, and
            // nothing sets isWrong back to true.
            expressionParts?.forEach {
                val normalizedTarget = normalizeText(it.replace("'", " ")).lowercase(Locale.getDefault()).replace(" ", "").trim()
                val normalizedEdit = normalizeText(sanitizedExpressionUserWrote.replace("'", " ")).lowercase(Locale.getDefault()).replace(" ", "")
                if (normalizedTarget == normalizedEdit) {
                    isWrong = false
                    return@forEach
                }
                if (replaceSimilars(normalizedTarget) == replaceSimilars(normalizedEdit)) {
                    isWrong = false
                    return@forEach
                }
            }
            listener?.onResult2(isWrong, sanitizedExpressionUserWrote)
            view?.findViewById<EditText>(ViewIds.answerInput)?.let { hideKeyboard(it) }
        } else {
            // Empty input is reported as wrong without comparing against any target.
            listener?.onResult2(true, sanitizedExpressionUserWrote)
            view?.findViewById<EditText>(ViewIds.answerInput)?.let { hideKeyboard(it) }
        }

    }

    // Maps letters that are accepted as interchangeable onto the same letter
    private fun replaceSimilars(text: String): String {
        // The replacements chain, so earlier outputs are replaced again: s becomes z, then e, then
        // r, and d, z and e all end as r, while v and b both end as n. For example "sed" and "zer"
        // both become "rrr" and count as equal.
        return text.replace("k", "j").replace("s", "z").replace("z", "e").replace("d", "e")
            .replace("e", "r").replace("l", "o").replace("v", "b").replace("b", "n").replace("c", "x")
    }

    /**
     * Clearing globalRunning stops later text changes, such as typing after the check, from
     * restarting the timers.
     */
    private fun cancelTimers() {
        globalTimer?.cancel()
        globalTimer = null
        letterTimer?.cancel()
        letterTimer = null
        globalRunning = false
    }

    private fun updateUi() {
        showExpression()
        // Targets are split on ';' so that any one of several accepted translations matches.
        expressionParts = expression.targetExpressions.split(";")
        requireView().findViewById<EditText>(ViewIds.answerInput).setText("")
        requireView().findViewById<EditText>(ViewIds.answerInput)?.let { showKeyboard(it) }

        if (isTimeLimited) {
            requireView().findViewById<ProgressBar>(ViewIds.timerProgress).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(ViewIds.timerProgress).visibility = View.INVISIBLE
        }
        // Beginner courses get the beginner layout, except for the "mini_recap_written" lesson
        // type, which always uses the standard one.
        if (LanguageHelper.getLevelFromCode(progress.courseName) ==
            "beginner" && lessonType != "mini_recap_written"
        ) {
            requireView().findViewById<ConstraintLayout>(ViewIds.standardLayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(ViewIds.beginnerLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(ViewIds.standardLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(ViewIds.beginnerLayout).visibility = View.GONE
        }
    }

    // Shows the source expression without a parenthesised part at its end
    private fun showExpression() {
        // Drops a trailing parenthesised part, trying the first, second and then third '(' in
        // turn. The part is dropped only when the ')' found after it is the last character. If no
        // candidate fits, the whole expression is shown.
        var expressionFromUser: String = expression.sourceExpression.trim()
        val expressionLength = expressionFromUser.length
        var startIndex = expressionFromUser.indexOf("(", 0)

        // Si no trobem parèntesi, afegim tota l'expressió sencera
        if (startIndex == -1) {
            requireView().findViewById<TextView>(ViewIds.expressionText).text = expressionFromUser.capitalize(Locale.ROOT)
            return
        }

        var endIndex = expressionFromUser.indexOf(")", 0)
        var parenthesised: String

        if (endIndex != -1 && endIndex == expressionLength - 1) {
            parenthesised = expressionFromUser.substring(startIndex, expressionLength)
        } else {
            // Example: for "a (b) c (d)" the first ')' is at index 4, not the last, so the second
            // '(' at index 8 and its ')' at index 10 (the last) are used. The text shown is "A (b)
            // c".
            startIndex = expressionFromUser.indexOf("(", startIndex + 1)
            endIndex = expressionFromUser.indexOf(")", startIndex + 1)

            if (startIndex != -1 && endIndex == expressionLength - 1) {
                parenthesised = expressionFromUser.substring(startIndex, expressionLength)
            } else {

                startIndex = expressionFromUser.indexOf("(", startIndex + 1)
                endIndex = expressionFromUser.indexOf(")", startIndex + 1)

                if (startIndex != -1 && endIndex == expressionLength - 1) {
                    parenthesised = expressionFromUser.substring(startIndex, expressionLength)
                } else {
                    // Si no s'ha trobat cap de les casuístiques anteriors, es deixa l'expressió tal com està
                    requireView().findViewById<TextView>(ViewIds.expressionText).text = expressionFromUser.capitalize(Locale.ROOT)
                    return
                }
            }
        }

        // Eliminem els parèntesis i espais en blanc al principi i al final de l'expressió
        parenthesised = parenthesised.replace("(", "").replace(")", "")
        // The text before the chosen '(' is trimmed and shown with its first letter uppercased,
        // for example "la casa (f)" becomes "La casa".
        val extra = expressionFromUser.substring(0, startIndex).trim()
        requireView().findViewById<TextView>(ViewIds.expressionText).text = extra.capitalize(Locale.ROOT)
    }

    override fun onDetach() {
        super.onDetach()
        // Cancelling here keeps a running countdown from finishing after detach and calling
        // checkAnswer with no view or listener.
        listener = null
        cancelTimers()
    }

    override fun onDestroy() {
        logDebug("FOLLOW - DESTROY FRAGMENT TRANSLATE")
        super.onDestroy()
    }

    internal inner class GlobalTimer(millisInFuture: Long) : CountDownTimer(millisInFuture, 100) {
        override fun onTick(millisUntilFinished: Long) {
            // Converts time left into a percentage of totalTime, for example 3500 ms left gives
            // 100 * 3500 / 7000 = 50.
            val progress = (100 * millisUntilFinished / totalTime).toInt()
            view?.findViewById<ProgressBar>(ViewIds.timerProgress)?.progress = progress
            remainingTime = millisUntilFinished
        }

        override fun onFinish() {
            // When time runs out, whatever has been typed is checked and reported, and an empty
            // input counts as wrong.
            checkAnswer()
        }
    }

    companion object {
        private const val LESSON_TYPE = "lessonType"
        private const val IS_TIME_LIMITED = "isTimeLimited"
        private const val LOOP_TYPE = "loopType"

        /**
         * Packs the options into the arguments Bundle that onCreate reads back, with missing
         * strings defaulting to "".
         */
        fun newInstance(
            isTimeLimited: Boolean,
            loopType: String,
            lessonType: String
        ): TranslateFragment {
            val fragment = TranslateFragment()
            val bundle = Bundle()
            bundle.putString(LESSON_TYPE, lessonType)
            bundle.putBoolean(IS_TIME_LIMITED, isTimeLimited)
            bundle.putString(LOOP_TYPE, loopType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
