/*
 * Runs a fill-in translation exercise: the source expression is shown, the target sentence is laid
 * out word by word, and its longest eligible word is replaced by a text field for the learner to
 * type. onCreate reads the arguments and settings, and onViewCreated builds the screen and, in
 * time-limited mode, starts a 10-second countdown. The validate button, the adapter's submit
 * callback and the countdown's end all call checkAnswer. checkAnswer rebuilds the sentence from
 * the word views, compares it loosely with every accepted translation, and reports the result to
 * the host activity. The hidden word is saved in settings so later exercises skip it unless the
 * streak type is "wrong".
 */
package com.jalranix.app_fr.Fragments.Learning

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.jalranix.app_fr.R

import app.adapters.WordListAdapter
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import app.progress.normalizeText

import java.util.ArrayList
import java.util.Locale

class TranslateWordsInputFragment : Fragment() {

    /**
     * Set in onAttach only when the host implements ResultListener; otherwise results from
     * checkAnswer are dropped because the call is null-safe.
     */
    private var listener: ResultListener? = null

    private lateinit var vibrator: Vibrator

    private var isTimeLimited = false

    private lateinit var appearAnimation : Animation

    private var globalTimer: CountDownTimer? = null
    private var wordTimer: CountDownTimer? = null

    /**
     * True from startGlobalTimer until cancelTimers.
     */
    private var globalTimerActive = false

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Full length of the time-limited mode, also the denominator for the progress bar percentage
     * in GlobalTimer.onTick.
     */
    private val totalTimeMillis: Long = 10000
    /**
     * Stays -1 until the timer starts, then holds the milliseconds left as of the latest tick.
     */
    private var remainingTimeMillis: Long = -1
    private var timerExpired: Boolean = false

    /**
     * Accepted answers, taken from targetExpressions split on ";".
     */
    private var wordsList : List<String>? = null

    private lateinit var inputWordsAdapter : WordListAdapter

    private var userPrefs = Language()
    private lateinit var expression: Expression

    private var learnerLevel = ""

    /**
     * Tokens of the target sentence as displayed; wordTypes holds one "word" or "input" entry per
     * token at the same index.
     */
    private var rawWordsList = ArrayList<String>()

    private var wordTypes = ArrayList<String>()

    private var loopType = ""
    private var wordsString = ""
    private var streakType = ""
    /**
     * Keeps 1 only when no arguments Bundle exists; getInt returns 0 for a missing key.
     */
    private var expressionIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keys match the ones written by createInstance; missing strings fall back to "".
        arguments?.let {
            isTimeLimited = it.getBoolean("isTimeLimited")
            loopType = it.getString("loopType", "")
            wordsString = it.getString("wordsString", "")
            streakType = it.getString("streakType", "")
            expressionIndex = it.getInt("expressionIndex")
        }

        userPrefs = getSettings(requireActivity()).currentLanguage
        expression = getSettings(requireActivity()).getExpression()


        appearAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.appear_up)

        // Compared with "beginner" in setupWordsInputRV to decide whether words present in the
        // source may be hidden.
        learnerLevel = LanguageHelper.getLevelFromCode(userPrefs.courseName)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_translate_words_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the inflated view, so it runs here rather than in onCreate, and before the timer
        // whose ticks write to the progress bar.
        bindExpression()

        vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        if (isTimeLimited) {
            startGlobalTimer()
        }

        showSubmitButton()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ResultListener) {
            listener = context

        }
    }

    /**
     * Cancelling the timers here stops GlobalTimer.onFinish from calling checkAnswer after the
     * fragment has left its host.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        cancelTimers()
        releaseMediaPlayer()

    }

    interface ResultListener {
        /**
         * isWrong is false when the typed sentence matched an accepted answer; answer is the typed
         * sentence with whitespace runs collapsed to single spaces.
         */
        fun onResult2(isWrong : Boolean, answer: String)
    }

    companion object Factory {
        /**
         * Stores the values in the arguments Bundle under the keys onCreate reads back;
         * lessonWordsString goes under "wordsString".
         */
        fun createInstance(
            isTimeLimited: Boolean,
            loopType: String,
            lessonWordsString: String,
            streakType: String,
            expressionIndex: Int
        ): TranslateWordsInputFragment {
            val fragment = TranslateWordsInputFragment()
            val args = Bundle()
            args.putBoolean("isTimeLimited", isTimeLimited)
            args.putString("loopType", loopType)
            args.putString("wordsString", lessonWordsString)
            args.putString("streakType", streakType)
            args.putInt("expressionIndex", expressionIndex)
            fragment.arguments = args
            return fragment
        }
    }

    private fun startGlobalTimer() {
        DebugLog.log(this,"FOLLOW - init global timer")

        remainingTimeMillis = totalTimeMillis

        startTimer(remainingTimeMillis)
        globalTimerActive = true
    }

    private fun bindExpression() {
        showExpressionParts()

        // For example "je vais;je pars" gives two accepted answers, "je vais" and "je pars".
        wordsList = expression.targetExpressions.split(";")

        setupWordsInputRV()

        setupSubmitButton()

        if (isTimeLimited) {
            // INVISIBLE rather than GONE keeps the bar's layout space in both modes.
            requireView().findViewById<ProgressBar>(R.id.ui_timer).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<ProgressBar>(R.id.ui_timer).setVisibility(View.INVISIBLE)
        }

        requireView().findViewById<TextView>(R.id.ui_translate_learning_explanation).setText(
            getString(R.string.word_translate).uppercase(Locale.ROOT)
        )

    }

    private fun setupSubmitButton() {
        val blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)
        requireView().findViewById<Button>(R.id.ui_btn_validate_translate)
            .setOnClickListener {
                it.startAnimation(blinkAnimation)
                checkAnswer()
            }
    }

    private fun showSubmitButton() {

        // Hidden at once, then shown 100 ms later with appearAnimation; the delayed block uses
        // view?. because the view may already be gone.
        requireView().findViewById<Button>(R.id.ui_btn_validate_translate).setVisibility(View.INVISIBLE)

        Handler().postDelayed({
            view?.findViewById<Button>(R.id.ui_btn_validate_translate)?.let {
                it.startAnimation(appearAnimation)
            }
            view?.findViewById<Button>(R.id.ui_btn_validate_translate)?.setVisibility(View.VISIBLE)
        }, 100)

    }

    // A part in parentheses at the end of the source expression is shown separately
    private fun showExpressionParts() {

        // Tries up to three '(' positions and accepts one only when a ')' after it is the final
        // character; for "to go (informal)" (length 16, '(' at 6, ')' at 15) the label shows "to
        // go" and the extra line "Informal".
        val sourceExpression = expression.sourceExpression.trim()
        val sourceExpressionLength = sourceExpression.length


        var leftParenthesesIndex = sourceExpression.indexOf("(")
        if (leftParenthesesIndex == -1) {
            requireView().findViewById<ConstraintLayout>(R.id.ui_cl_secondary).setVisibility(View.INVISIBLE)
            requireView().findViewById<TextView>(R.id.ui_input_label_source).setText(
                LanguageHelper.normalizeCase(
                    sourceExpression
                )
            )
        } else {
            // The first ')' must be the last character; in "(a) b (c)" it sits at index 2, so the
            // next '(' is tried.
            var rightParenthesesIndex = sourceExpression.indexOf(")")

            if (rightParenthesesIndex != -1 && rightParenthesesIndex == sourceExpressionLength - 1) {
                // Everything from the chosen '(' to the end becomes the extra text, with every
                // parenthesis in it removed.
                val leftPart = sourceExpression.substring(leftParenthesesIndex, sourceExpressionLength)
                val rightPart =
                    leftPart.replace("(", "").replace(")", "")
                val mainPart = sourceExpression.substring(0, leftParenthesesIndex).trim()

                requireView().findViewById<TextView>(R.id.ui_input_label_source).setText(
                    LanguageHelper.normalizeCase(
                        mainPart
                    )
                )

                // show right part
                requireView().findViewById<ConstraintLayout>(R.id.ui_cl_secondary).setVisibility(View.VISIBLE)
                requireView().findViewById<TextView>(R.id.ui_input_label_extra).setText(
                    rightPart.trim().capitalize(
                        Locale.ROOT
                    )
                )
            } else {
                // Second attempt: the next '(' after the first one, and a ')' searched after that.
                leftParenthesesIndex = sourceExpression.indexOf("(", leftParenthesesIndex + 1)
                rightParenthesesIndex = sourceExpression.indexOf(")", leftParenthesesIndex + 1)

                if (leftParenthesesIndex != -1 && rightParenthesesIndex == sourceExpressionLength - 1) {
                    val leftPart = sourceExpression.substring(leftParenthesesIndex, sourceExpressionLength)
                    val rightPart =
                        leftPart.replace("(", "").replace(")", "")
                    val mainPart = sourceExpression.substring(0, leftParenthesesIndex).trim()

                    requireView().findViewById<TextView>(R.id.ui_input_label_source).setText(
                        LanguageHelper.normalizeCase(
                            mainPart
                        )
                    )

                    // show right part
                    requireView().findViewById<ConstraintLayout>(R.id.ui_cl_secondary).setVisibility(View.VISIBLE)
                    requireView().findViewById<TextView>(R.id.ui_input_label_extra).setText(
                        rightPart.trim().capitalize(
                            Locale.ROOT
                        )
                    )
                } else {
                    // Third and last attempt; if it also fails, the whole expression is shown
                    // without the secondary line.
                    leftParenthesesIndex = sourceExpression.indexOf("(", leftParenthesesIndex + 1)
                    rightParenthesesIndex = sourceExpression.indexOf(")", leftParenthesesIndex + 1)

                    if (leftParenthesesIndex != -1 && rightParenthesesIndex == sourceExpressionLength - 1) {
                        val leftPart = sourceExpression.substring(leftParenthesesIndex, sourceExpressionLength)
                        val rightPart = leftPart
                            .replace("(", "")
                            .replace(")", "")
                        val mainPart = sourceExpression.substring(0, leftParenthesesIndex).trim()

                        requireView().findViewById<TextView>(R.id.ui_input_label_source).setText(
                            LanguageHelper.normalizeCase(
                                mainPart
                            )
                        )

                        // show right part
                        requireView().findViewById<ConstraintLayout>(R.id.ui_cl_secondary).setVisibility(View.VISIBLE)
                        requireView().findViewById<TextView>(R.id.ui_input_label_extra).setText(
                            rightPart.trim().capitalize(
                                Locale.ROOT
                            )
                        )
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.ui_cl_secondary).setVisibility(View.INVISIBLE)
                        requireView().findViewById<TextView>(R.id.ui_input_label_source).setText(
                            LanguageHelper.normalizeCase(
                                sourceExpression
                            )
                        )
                    }
                }
            }
        }

    }

    private fun setupWordsInputRV() {
        // Punctuation is split into its own tokens and inverted marks are dropped; "¿Qué?" becomes
        // "¿Qué ?", then "Qué ?", giving ["Qué", "?"].
        rawWordsList =
            ArrayList(expression.targetExpression.replace(" !", "!").replace(" ?", "?")
                .replace("?", " ?").replace("!", " !").replace("¿", "").replace("¡", "")
                .trim().split(" "))

        val rawWordsListIterator = rawWordsList.listIterator()

        val expressionWordsNb = rawWordsList.size

        // Source words, used to avoid hiding a word that also appears in the source unless the
        // learner level is "beginner".
        val secondaryExplanationWordsList =
            expression.sourceExpression.trim().split(" ")

        DebugLog.log(this,"FOLLOW - streak type " + streakType)

        DebugLog.log(this,"FOLLOW - expressionWordsNb " + expressionWordsNb)

        // Words hidden in earlier exercises; they are only eligible again when streakType is
        // "wrong".
        val pastHiddenIndex = getSettings(requireActivity()).getPastHiddenWords()

        // If no token qualifies, index 0 stays selected and the first token becomes the input.
        var longestWordIndex = 0
        var longestWordSize = 0

        // The longest eligible word becomes the one to type in
        while (rawWordsListIterator.hasNext()) {
            val word = rawWordsListIterator.next()
            if (word != "?" && word != "!" && !word.contains("'")) {
                // Strict > keeps the earliest word on equal lengths; tokens "?", "!" and any word
                // with an apostrophe are never hidden.
                if (word.length > longestWordSize &&
                    (streakType.equals("wrong") || !pastHiddenIndex.contains(word)) &&
                    (learnerLevel.equals("beginner") || !secondaryExplanationWordsList.contains(
                        word
                    ))
                ) {
                    longestWordSize = word.length
                    // After next(), previousIndex() is the index of the word just returned.
                    longestWordIndex = rawWordsListIterator.previousIndex()
                }
            }
        }

        val longestWord = rawWordsList.get(longestWordIndex)

        // The chosen word is recorded and saved even when it came from the index-0 fallback.
        pastHiddenIndex.add(longestWord)

        getSettings(requireActivity()).setPastHiddenWords(pastHiddenIndex)

        // Exactly one entry is "input", at longestWordIndex.
        for (i in 0 until expressionWordsNb) {
            if (i == longestWordIndex) {
                wordTypes.add("input")
            } else {
                wordTypes.add("word")
            }
        }

        inputWordsAdapter = WordListAdapter(
            requireActivity(),
            rawWordsList,
            wordTypes
        )
        // Flexbox wraps the words in rows like a line of text, and vertical scrolling is switched
        // off.
        val layoutManager = object : FlexboxLayoutManager(
            requireActivity()
        ) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START

        requireView().findViewById<RecyclerView>(R.id.ui_rv_input)
            .setNestedScrollingEnabled(false)

        requireView().findViewById<RecyclerView>(R.id.ui_rv_input)
            .setLayoutManager(layoutManager)

        // The adapter's own submit signal leads to the same check as the validate button.
        inputWordsAdapter.setSubmitListener(object :
            WordListAdapter.OnSubmitListener {
            override fun onSubmit() {
                checkAnswer()
            }
        })

        requireView().findViewById<RecyclerView>(R.id.ui_rv_input)
            .setAdapter(inputWordsAdapter)

    }

    /**
     * Reads child i of the RecyclerView as word i, so every word must currently have a laid-out
     * child; each piece is prefixed by a space, e.g. ["Je","vais","bien"] with "suis" typed gives
     * " Je suis bien".
     */
    private fun buildUserAnswer(): String {
        var userAnswer = ""

        val expressionWordsNb = wordTypes.size

        for (i in 0 until expressionWordsNb) {

            val wordLayout = requireView().findViewById<RecyclerView>(R.id.ui_rv_input).getChildAt(i)

            if (wordTypes[i] == "word") {
                userAnswer += " ${wordLayout.findViewById<TextView>(R.id.ui_learning_word).text}"
            } else if (wordTypes[i] == "input") {
                val input =
                    wordLayout.findViewById<EditText>(R.id.ui_et_input).text.toString().trim()
                userAnswer += " $input"
            }
        }
        return userAnswer
    }

    private fun checkAnswer() {

        // Cancelled first so a running countdown cannot deliver a second result after a manual
        // submit.
        cancelTimers()

        var isWrong: Boolean
        val userAnswerInWords = buildUserAnswer().trim()

        // check that the whole typed answer matches one of the expected answers
        val answerCheckField = userAnswerInWords.replace(Regex("\\s+"), " ")
        // Assumed wrong until one accepted answer matches.
        isWrong = true
        for (currentAnswer in wordsList.orEmpty()) {

            // remove all spaces
            var transformedCurrentAnswer = currentAnswer.replace("'", " ")
            // Both sides get the same treatment: apostrophes become spaces, normalizeText,
            // lowercase, then all spaces are removed; "J'ai faim" and a typed "j'ai  faim" both
            // become "jaifaim".
            transformedCurrentAnswer =
                normalizeText(transformedCurrentAnswer).lowercase(Locale.getDefault())
            transformedCurrentAnswer = transformedCurrentAnswer.replace(" ", "")
            transformedCurrentAnswer = transformedCurrentAnswer.trim()

            // normalize the typed answer the same way
            val transformedWordsInputCheckField =
                normalizeText(answerCheckField.replace("'", " ")).lowercase(Locale.getDefault())
                    .replace(" ", "")

            if (transformedWordsInputCheckField.equals(transformedCurrentAnswer)) {
                isWrong = false
                break
            }

        }

        // The reported answer is the space-collapsed typed text, not its normalized form.
        listener?.onResult2(isWrong, answerCheckField)

    }

    private fun startTimer(timeMillis: Long) {
        DebugLog.log(this, "FOLLOW - start global timer")
        // Creates a new GlobalTimer on each call, ticking every 100 ms.
        globalTimer = GlobalTimer(timeMillis, this)
        globalTimer?.start()
        timerExpired = false
    }

    /**
     * Can be called repeatedly; both timers end up cancelled and set to null.
     */
    private fun cancelTimers() {
        globalTimer?.cancel()
        globalTimer = null
        wordTimer?.cancel()
        wordTimer = null
        globalTimerActive = false
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.apply {
            stop()
            reset()
            release()
        }
        mediaPlayer = null
    }

    /**
     * Holds the fragment in order to update its progress bar and remainingTimeMillis and to submit
     * when time runs out.
     */
    private class GlobalTimer(
        millisInFuture: Long,
        private val fragment: TranslateWordsInputFragment
    ) : CountDownTimer(millisInFuture, 100) {
        override fun onTick(millisUntilFinished: Long) {

            // Multiplying before dividing keeps precision in Long arithmetic; 2500 ms left gives
            // 100 * 2500 / 10000 = 25.
            val progress = (100 * millisUntilFinished / fragment.totalTimeMillis).toInt()

            // view?. skips the update when a tick arrives after the view is destroyed.
            fragment.view?.findViewById<ProgressBar>(R.id.ui_timer)
                ?.setProgress(progress)

            // Update the remaining time
            fragment.remainingTimeMillis = millisUntilFinished
        }

        override fun onFinish() {
            // When time runs out, whatever has been typed, including nothing, is checked and
            // reported like a normal answer.
            fragment.checkAnswer()
        }

    }

    /**
     * Only logs; timers are cancelled in onDetach, not here.
     */
    override fun onDestroy() {
        DebugLog.log(this,"FOLLOW - DESTROY FRAGMENT TRANSLATE")
        super.onDestroy()
    }

}
