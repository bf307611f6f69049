/*
 * Shows a source expression and has the user build its translation by tapping shuffled word tiles,
 * which mix the expression's own words with distractor words, then compares the built answer with
 * every accepted answer and reports the outcome to the host through Listener. onCreate reads the
 * arguments and the activity's settings, and onViewCreated runs setupUi, which fills the
 * expression text, splits the accepted answers and builds both tile lists. Each tap moves a word
 * between the lists by flipping its entry in wordStates and recording or dropping its original
 * index, so rawWords, wordStates, chosenWords and wordsOriginalPositions must change together.
 * checkAnswer runs from the adapter's next cell, or when the optional ten-second countdown ends.
 */
package com.jalranix.app_fr.Fragments.Learning

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import com.jalranix.app_fr.R

import app.adapters.WordListAdapter2
import app.adapters.WordsAdapter

import app.model.Expression
import app.model.Language

import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import app.progress.normalizeText

import kotlinx.android.synthetic.main.fragment_translate_words.*

import java.util.Collections
import java.util.Locale

class TranslateWordsFragment : Fragment() {

    /**
     * Set only when the host context implements Listener, and cleared again in onDetach.
     */
    private var listener: Listener? = null

    private var userProgress: Language = Language()
    private lateinit var expression: Expression
    /**
     * The accepted answers, produced by splitting targetExpressions on ";"; null until setupUi
     * runs.
     */
    private var lessonWords: List<String>? = null

    /**
     * Every tile shown, meaning the expression's words plus distractors, in shuffled order; words
     * are never removed from it, so tile indices stay stable.
     */
    private var rawWords: ArrayList<String> = arrayListOf()
    private var chosenWords: ArrayList<String> = arrayListOf()
    /**
     * Parallel to rawWords, holding "available" or "chosen" for the tile at the same index.
     */
    private var wordStates: ArrayList<String> = arrayListOf()

    private lateinit var rawWordsAdapter: WordListAdapter2
    private lateinit var chosenWordsAdapter: WordsAdapter

    private var isTimeLimited = false

    private var globalTimer: CountDownTimer? = null
    private var wordTimer: CountDownTimer? = null
    /**
     * Countdown length in milliseconds (10 s), also the divisor that turns the remaining time into
     * a 0–100 progress value.
     */
    private val totalTime: Long = 10000
    /**
     * -1 until the countdown starts, then updated with the remaining milliseconds on each tick.
     */
    private var remainingTime: Long = -1
    private var timerRunning = false
    private var timerStopped = false
    /**
     * Parallel to chosenWords: entry i is the rawWords index that chosenWords[i] came from, used
     * to re-enable that tile when the word is removed.
     */
    private var wordsOriginalPositions = arrayListOf<Int>()

    private var loopType: String = ""
    /**
     * Space-separated pool from which distractor words are drawn.
     */
    private var wordsString = ""
    /**
     * The value "wrong" lowers the number of distractors added in setupRawWordsRV.
     */
    private var streakType = ""
    private var lessonType = ""

    // Vibrate on word tap
    private lateinit var wordVibrator: Vibrator

    // -----------------------------
    //  Lifecycle
    // -----------------------------

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Listener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keys match the ones written by newInstance, with "" as the default for missing
        // strings.
        arguments?.let {
            isTimeLimited = it.getBoolean("isTimeLimited")
            loopType = it.getString("loopType", "")
            wordsString = it.getString("wordsString", "")
            streakType = it.getString("streakType", "")
            lessonType = it.getString("lessonType", "")
        }

        // requireActivity is usable here because onCreate runs after onAttach.
        val gameSettings = requireActivity().getSettings()
        userProgress = gameSettings.userProgress
        expression = requireActivity().getSettings().expression
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_translate_words, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupUi()

        // Must be set before the user can tap a tile, because every tap calls vibrateOnWordTap.
        wordVibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The progress bar's visibility has already been set by setupUi, so only the countdown is
        // started here.
        if (isTimeLimited) startGlobalTimer()
    }

    override fun onDetach() {
        super.onDetach()

        listener = null

        // Stops the countdown so that its onFinish cannot call checkAnswer after the fragment has
        // left its host.
        cancelTimers()
    }

    override fun onDestroy() {
        DebugLog.log(this, "FOLLOW - DESTROY FRAGMENT TRANSLATE")
        super.onDestroy()
    }

    // -----------------------------
    //  Functions
    // -----------------------------

    private fun setupUi() {
        updateExpressionText()

        val lessonWordsString = expression.targetExpressions
        // Each ";"-separated part is a complete accepted answer, e.g. "il fait beau;c'est beau"
        // gives two answers.
        lessonWords = lessonWordsString.split(";")

        setupRawWordsRV()
        setupChosenWordsRV()

        // Only display progression bar when time limited
        if (isTimeLimited) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.INVISIBLE
        }

        scheduleRawWordsAnimation()
    }

    private fun setupRawWordsRV() {
        // Strips ! ? ¿ ¡ so that no tile carries punctuation, then splits on single spaces to get
        // one tile per word.
        val targetExpr = expression.targetExpression.replace("!", "")
            .replace("?", "")
            .replace("¿", "")
            .replace("¡", "")
            .trim()
        val expressionWords = targetExpr.split(" ")
        rawWords = ArrayList(expressionWords)
        val expressionWordsNb = rawWords.size

        // Distractor count by expression length: up to 3 words gives 4 (3 on a wrong streak), 4
        // words gives 3 (2), 5 words gives 2 (1), and more words give 1. E.g. a 4-word expression
        // on a wrong streak gets 2 extras, so 6 tiles.
        var randomWordsNb = 0

        // Word choosing algorithm to determine how many random words to add
        if (expressionWordsNb <= 3) {
            randomWordsNb = if (streakType == "wrong") 3 else 4

        } else if (expressionWordsNb <= 4) {
            randomWordsNb = if (streakType == "wrong") 2 else 3

        } else if (expressionWordsNb <= 5) {
            randomWordsNb = if (streakType == "wrong") 1 else 2

        } else {
            randomWordsNb = 1
        }

        DebugLog.log(this, "FOLLOW - streak type $streakType - nb of words added $randomWordsNb")
        DebugLog.log(this, "FOLLOW - expressionWordsNb $expressionWordsNb - randomWordsNb $randomWordsNb")

        val wordsList = wordsString.split(" ")
        val tempWordList = ArrayList(wordsList)
        val wordsNb = tempWordList.size

        // Shuffle the list to introduce some randomness
        Collections.shuffle(tempWordList)

        var wordsAdded = 0

        // Walks the shuffled pool and adds only words not already among the tiles, stopping once
        // randomWordsNb have been added; a pool with too few new words yields fewer distractors.
        for (i in 0 until wordsNb) {
            val randomWord = tempWordList[i]
            if (!rawWords.contains(randomWord)) {
                rawWords.add(randomWord)
                wordsAdded += 1
                if (wordsAdded == randomWordsNb) {
                    break
                }
            }
        }

        // Shuffles again so that the expression's words do not appear first and in order.
        Collections.shuffle(rawWords)

        // Resets the parallel lists so that wordStates has exactly one "available" entry per tile.
        wordStates.clear()
        chosenWords.clear()
        wordsOriginalPositions.clear()
        for (i in 1..rawWords.size) {
            wordStates.add("available")
        }

        // Display the keyboard in beginner lessons, except in the written mini-recap
        val displayKeyboard =
            LanguageHelper.getLevelFromCode(userProgress.courseName) == "beginner" && lessonType != "mini_recap_written"

        rawWordsAdapter =
            WordListAdapter2(requireActivity(), rawWords, wordStates, hasKeyboardCell = displayKeyboard)

        rawWordsAdapter.setClickListener(object : WordListAdapter2.ClickListener {

            // position indexes rawWords; the tile stays in place and is only marked "chosen",
            // while its word is appended to the answer.
            override fun onWordSelected(position: Int) {

                // Vibrate
                vibrateOnWordTap()

                chosenWords.add(rawWords[position])
                wordsOriginalPositions.add(position)
                wordStates[position] = "chosen"

                // Update adapters
                rawWordsAdapter.notifyDataSetChanged()
                chosenWordsAdapter.notifyDataSetChanged()
            }

            override fun onAudioClicked() {

            }

            override fun onNextClicked() {

                // Vibrate
                vibrateOnWordTap()

                checkAnswer()
            }

            // Delegates to the host; the fragment keeps no state for this action.
            override fun onKeyboardClicked() {
                listener!!.onClearRequested()
            }
        })

        // Wraps the tiles into centred rows and turns off vertical scrolling, so every tile stays
        // laid out on screen.
        val layoutManager = object : FlexboxLayoutManager(
            requireActivity()
        ) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER

        rawWordsRV.isNestedScrollingEnabled = false
        rawWordsRV.layoutManager = layoutManager
        rawWordsRV.adapter = rawWordsAdapter
    }

    private fun scheduleRawWordsAnimation() {
        // Hides the tiles, then 100 ms later slides them in with appear_up; the safe calls allow
        // for the view being gone by then.
        rawWordsRV?.visibility = View.INVISIBLE

        // Animate UI changes
        val handler = Handler()
        handler.postDelayed({
            // A null context means the fragment has been detached in the meantime, so the
            // animation is skipped.
            val ctx = context ?: return@postDelayed
            val anim = AnimationUtils.loadAnimation(ctx, R.anim.appear_up)
            rawWordsRV?.startAnimation(anim)
            rawWordsRV?.visibility = View.VISIBLE
        }, 100)
    }

    private fun setupChosenWordsRV() {
        chosenWordsAdapter =
            WordsAdapter(requireActivity(), chosenWords, false, false)

        val layoutManager = FlexboxLayoutManager(requireActivity())
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER

        chosenWordsAdapter.setClickListener(object : WordsAdapter.WordClickListener {

            // position indexes chosenWords, and the same index in wordsOriginalPositions gives the
            // tile to re-enable. E.g. picking tiles 4 then 1 gives positions [4,1]; removing
            // chosen word 0 sets wordStates[4] back to "available" and leaves [1].
            override fun onWordClick(position: Int) {
                // Vibrate
                vibrateOnWordTap()

                chosenWords.removeAt(position)
                // Read before the removeAt below, while the index still lines up.
                val rawWordIndex = wordsOriginalPositions[position]
                wordStates[rawWordIndex] = "available"
                wordsOriginalPositions.removeAt(position)

                // Update adapters
                rawWordsAdapter.notifyDataSetChanged()
                chosenWordsAdapter.notifyDataSetChanged()
            }
        })

        chosenWordsRV.layoutManager = layoutManager
        chosenWordsRV.adapter = chosenWordsAdapter
    }

    private fun checkAnswer() {
        // Cancel any running countdown
        cancelTimers()

        val userAnswerBuilder = StringBuilder()

        if (chosenWords.size != 0) {
            for (i in 0 until chosenWords.size) {
                val word = chosenWords[i]
                userAnswerBuilder.append(word + " ")
            }
        }

        val userAnswerString = userAnswerBuilder.toString()
        // Joins the words with spaces, then trims and collapses whitespace, giving the text that
        // is sent to the host.
        val userAnswerTrimmedString = userAnswerString.trim().replace(Regex("\\s+"), " ")

        var result = false

        // Check the user's answer against the correct answer(s)
        if (userAnswerTrimmedString.isNotEmpty()) {
            if (lessonWords != null) {
                for (lessonWord in lessonWords!!) {
                    // Both sides turn apostrophes into spaces, pass through normalizeText, are
                    // lower-cased and then lose every space, so "l'eau", "l eau" and "leau" all
                    // compare equal.
                    val lessonWordForComparison = lessonWord.replace("'", " ")
                        .normalizeText()
                        .lowercase(Locale.getDefault())
                        .replace(" ", "")
                        .trim()
                    val userAnswerForComparison = userAnswerTrimmedString.replace("'", " ")
                    .normalizeText()
                    .lowercase(Locale.getDefault()).replace(" ", "")
                    // The first accepted answer that matches ends the search.
                    if (lessonWordForComparison == userAnswerForComparison) {
                        result = true
                        break
                    }
                }
            }

            // Report the result to the parent activity
            if (listener != null) {
                // The host receives isWrong, hence the negation of result.
                listener!!.onResult2(!result, userAnswerTrimmedString)
            }

        } else {
            // This is a wrong answer
            if (listener != null) {
                // An empty answer, for example when the countdown ends before any tile is tapped,
                // is reported as wrong without comparing.
                listener!!.onResult2(true, userAnswerTrimmedString)
            }
        }
    }

    // -----------------------------
    //  Listener interface
    // -----------------------------

    interface Listener {
        fun onResult2(isWrong: Boolean, userAnswerString: String)
        fun onClearRequested()
    }

    // -----------------------------
    // Fragment Factory
    // -----------------------------

    companion object {
        /**
         * lessonWordsString is stored under "wordsString" and becomes the distractor pool, not the
         * accepted answers, which come from the settings' expression.
         */
        fun newInstance(isTimeLimited: Boolean, loopType: String, lessonWordsString: String, streakType: String, lessonType: String): TranslateWordsFragment {
            val fragment = TranslateWordsFragment()

            val args = Bundle()
            args.putBoolean("isTimeLimited", isTimeLimited)
            args.putString("loopType", loopType)
            args.putString("wordsString", lessonWordsString)
            args.putString("streakType", streakType)
            args.putString("lessonType", lessonType)
            fragment.arguments = args

            return fragment
        }
    }

    // -----------------------------
    //  Timer functions
    // -----------------------------

    private fun startGlobalTimer() {
        DebugLog.log(this, "FOLLOW - init global timer")

        // Set initial timer duration
        remainingTime = totalTime

        // Start timer
        startCountdown(remainingTime)
        timerRunning = true
    }

    private fun startCountdown(millisInFuture: Long) {
        DebugLog.log(this, "FOLLOW - start global timer")
        // Ticks every 100 ms to keep the progress bar smooth.
        globalTimer = object : CountDownTimer(millisInFuture, 100) {

            override fun onTick(millisUntilFinished: Long) {
                // E.g. 7,500 ms left gives 100 * 7500 / 10000 = 75.
                val progress = (100 * millisUntilFinished / totalTime).toInt()
                progressBar?.progress = progress
                remainingTime = millisUntilFinished
            }

            override fun onFinish() {
                // When time runs out, whatever has been assembled so far is checked.
                checkAnswer()
            }
        }
        globalTimer!!.start()
        timerStopped = false
    }

    /**
     * Safe to call repeatedly: each timer is cancelled only if present and then set to null.
     */
    private fun cancelTimers() {
        globalTimer?.cancel()
        globalTimer = null
        wordTimer?.cancel()
        wordTimer = null
        timerRunning = false
    }

    // -----------------------------
    //  Helper Functions
    // -----------------------------

    private fun updateExpressionText() {
        // Splits a trailing parenthesised note off the source expression: "Bonjour (formal)" shows
        // "Bonjour" with the note "Formal". A note is only recognised if a ")" ends the text and
        // belongs to the first, second or third "(".
        val targetExpression = expression.sourceExpression.trim()
        val targetExpressionSize = targetExpression.length
        val additionalInfoStringStartChar = "("
        val additionalInfoStringEndChar = ")"

        // Find the indices of the open and close brackets
        val indexOfFirstOpenBracket = targetExpression.indexOf(string = additionalInfoStringStartChar)
        val indexOfFirstCloseBracket = targetExpression.indexOf(string = additionalInfoStringEndChar)

        // No brackets detected
        if (indexOfFirstOpenBracket == -1) {
            // Hide the additional info TV
            additionalInfoLayout.visibility = View.INVISIBLE
            // Update the expression with the target expression text
            expressionTV.text = LanguageHelper.normalizeCase(targetExpression)
            return
        }

        if (indexOfFirstCloseBracket != -1) {
            // Case 1: Expression (XXXXX)
            if (indexOfFirstCloseBracket == targetExpressionSize - 1) {
                // Get the string from the first open bracket
                val afterLeftBracket = targetExpression.substring(
                    startIndex = indexOfFirstOpenBracket,
                    endIndex = targetExpressionSize
                )
                val additionalInfoStringContent =
                    afterLeftBracket.replace("(", "").replace(")", "")

                // Get the expression string before the bracket
                val indexOfLastSpaceBeforeBracket = targetExpression.substring(
                    startIndex = 0,
                    endIndex = indexOfFirstOpenBracket
                ).trim()

                // Update the expression text view
                expressionTV.text = LanguageHelper.normalizeCase(indexOfLastSpaceBeforeBracket)
                // Show the additionnal information text view
                additionalInfoLayout.visibility = View.VISIBLE
                // Update the additionnal information text view
                additionalInfoTV.text = additionalInfoStringContent.trim().capitalize(Locale.ROOT)

                return
            }

            // Find the index of the next open bracket
            val indexOfSecondOpenBracket =
                targetExpression.indexOf(
                    string = additionalInfoStringStartChar,
                    startIndex = indexOfFirstOpenBracket + 1
                )

            val indexOfCloseBracket =
                targetExpression.indexOf(
                    string = additionalInfoStringEndChar,
                    startIndex = indexOfSecondOpenBracket + 1
                )

            // Case 2: Expression (XXXXX) YYYYY (ZZZZZ)
            if (indexOfSecondOpenBracket != -1 && indexOfCloseBracket == targetExpressionSize - 1) {

                // Get the additional info string
                val afterLeftBracket = targetExpression.substring(
                    startIndex = indexOfSecondOpenBracket,
                    endIndex = targetExpressionSize
                )
                val additionalInfoStringContent =
                    afterLeftBracket.replace("(", "").replace(")", "")

                // Get the expression string
                val indexOfLastSpaceBeforeBracket = targetExpression.substring(
                    startIndex = 0,
                    endIndex = indexOfSecondOpenBracket
                ).trim()

                // Update the expression text view
                expressionTV.text = LanguageHelper.normalizeCase(indexOfLastSpaceBeforeBracket)
                // Show the additionnal information text view
                additionalInfoLayout.visibility = View.VISIBLE
                // Update the additionnal information text view
                additionalInfoTV.text = additionalInfoStringContent.trim().capitalize(Locale.ROOT)

                return
            }

            val indexOfThirdOpenBracket =
                targetExpression.indexOf(
                    string = additionalInfoStringStartChar,
                    startIndex = indexOfSecondOpenBracket + 1
                )
            val indexOfCloseBracket1 =
                targetExpression.indexOf(
                    string = additionalInfoStringEndChar,
                    startIndex = indexOfThirdOpenBracket + 1
                )

            // Case 3: Expression (XXXXX) YYYYY (ZZZZZ) WWWWW (VVVVV)
            if (indexOfThirdOpenBracket != -1 && indexOfCloseBracket1 == targetExpressionSize - 1) {

                // Get the additional info string
                val lastChars = targetExpression.substring(
                    startIndex = indexOfThirdOpenBracket,
                    endIndex = targetExpressionSize
                )

                val additionalInfoStringContent = lastChars.replace("(", "").replace(")", "")

                // Get the expression string
                val indexOfLastSpaceBeforeBracket = targetExpression.substring(
                    startIndex = 0,
                    endIndex = indexOfThirdOpenBracket
                ).trim()

                // Update the expression text view
                expressionTV.text = LanguageHelper.normalizeCase(indexOfLastSpaceBeforeBracket)
                // Show the additionnal information text view
                additionalInfoLayout.visibility = View.VISIBLE
                // Update the additionnal information text view
                additionalInfoTV.text =
                    additionalInfoStringContent.trim().capitalize(Locale.ROOT)
                return
            }
        }

        // Hide the additional info TV
        additionalInfoLayout.visibility = View.INVISIBLE
        // Update the expression with the target expression text
        expressionTV.text = LanguageHelper.normalizeCase(targetExpression)
    }

    private fun vibrateOnWordTap() {
        val wordVibrationDuration: Long = 30

        // API 26 and later need a VibrationEffect; older versions take the 30 ms duration
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use VibrationEffect for newer versions (API >= 26)
            val vibrationEffect = VibrationEffect.createOneShot(wordVibrationDuration, VibrationEffect.DEFAULT_AMPLITUDE)
            wordVibrator.vibrate(vibrationEffect)
        } else {
            // Use the older vibrate method for older versions (API < 26)
            @Suppress("DEPRECATION")
            wordVibrator.vibrate(wordVibrationDuration)
        }
    }
}
