/*
 * A translation exercise screen: it shows a source expression and a shuffled bank of word chips,
 * and the user taps chips to build an answer row. Tapping a chosen chip sends it back to the bank.
 * Shuffled words and their availability states share indexes, and chosen words and their original
 * bank positions share indexes, so each tap must update both lists of a pair. When "next" is
 * pressed or the optional timer finishes, the joined answer is compared, after normalization, with
 * each semicolon-separated target and the result goes to the host through AnswerListener. The
 * lifecycle order matters: onAttach sets the listener, onCreate reads arguments and the
 * expression, then onViewCreated builds the views and may start the timer.
 */
package app.lesson

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.adapters.WordListAdapter2
import app.adapters.WordsAdapter
import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.getSettings
import app.progress.normalizeText
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.jalranix.app_fr.R
import java.util.Locale

class TranslateWordsFragment2 : Fragment()
{
    private lateinit var rawWordsAdapter: WordListAdapter2
    private lateinit var chosenWordsAdapter: WordsAdapter
    private lateinit var expression: Expression
    private var isTimeLimited = false
    private var listener: AnswerListener? = null
    private var wordsList: List<String>? = null
    private var globalTimer: CountDownTimer? = null
    private var wordTimer: CountDownTimer? = null
    private var timerPaused = false
    private var timerActive = false
    private var loopType = ""
    private var wordsString = ""
    /**
     * The lesson limit in milliseconds; GlobalTimer.onTick also divides by it to get the share of
     * time left.
     */
    private val timeLimit: Long = 7000L
    /**
     * Stays -1 until a timed lesson starts; after that it holds the last tick's remaining time.
     */
    private var remainingMillis: Long = -1
    private var settings = Language()
    private var shuffledWords = arrayListOf<String>()
    private var chosenWords = arrayListOf<String>()
    /**
     * Same length and order as shuffledWords; each slot is "available" or "chosen".
     */
    private var availableStates = arrayListOf<String>()
    /**
     * Same length and order as chosenWords; each entry is the chip's index in shuffledWords, so
     * removing a chosen word can restore its bank slot.
     */
    private var originalPositions = arrayListOf<Int>()

    /**
     * Checks whether the user has written the correct word and notifies the activity.
     */
    private fun checkAnswer()
    {
        // Timers are stopped first, so GlobalTimer.onFinish cannot run a second check after a
        // manual "next".
        cancelTimers()
        var answer = ""
        var foundMatch = false

        if(chosenWords.size != 0)
        {
            for(index in chosenWords.indices)
            {
                answer += chosenWords[index] + " "
            }

            // The words are joined with single spaces and then trimmed, so ["je", "suis"] becomes
            // "je suis"; the regex also collapses any repeated whitespace inside words.
            answer = answer.trim().replace(Regex("\\s+"), " ")
        }

        if(answer.isNotEmpty())
        {
            if(wordsList != null)
            {
                for(word in wordsList!!)
                {
                    // Apostrophes become spaces, then the text is normalized and lowercased, and
                    // all spaces are removed. Since the answer gets the same steps, answers that
                    // differ only in spacing or apostrophes match.
                    val normalizedWord = normalizeText(word.replace("'", " "))
                        .lowercase(Locale.getDefault())
                        .replace(" ", "")
                        .trim()

                    val normalizedAnswer = normalizeText(answer.replace("'", " "))
                        .lowercase(Locale.getDefault())
                        .replace(" ", "")

                    if(normalizedWord == normalizedAnswer)
                    {
                        foundMatch = true
                        break
                    }
                }
            }

            // isWrong is the opposite of foundMatch; if wordsList is still null, no match is
            // possible and the answer counts as wrong.
            listener?.onAnswerChecked(!foundMatch, answer)
        }
        else
        {
            // An empty answer, for example when the timer runs out before any chip is chosen, is
            // always reported as wrong.
            listener?.onAnswerChecked(true, answer)
        }
    }

    /**
     * Cancels and clears all running timers.
     */
    private fun cancelTimers()
    {
        globalTimer?.cancel()
        // Setting the reference to null means a later cancelTimers or start does not act on a
        // finished timer.
        globalTimer = null

        wordTimer?.cancel()
        wordTimer = null

        timerActive = false
    }

    /**
     * Initializes the lesson by displaying the expression, splitting the target words,
     * and setting up the adapters.
     */
    private fun initLesson()
    {
        displayExpression()

        wordsList = expression.targetExpressions.split(";")

        // Each adapter's click handler uses the other lateinit adapter, so both must be built
        // before the user can tap.
        setupRawWordsView()
        setupChosenWordsView()
    }

    /**
     * Starts a countdown timer for the overall time limit of the lesson.
     */
    private fun startFollowTimer()
    {
        DebugLog.log(this,"FOLLOW - init global timer")
        val millisInFuture = timeLimit
        // The remaining time is reset to the full limit each time the timer starts.
        remainingMillis = millisInFuture
        startGlobalTimer(remainingMillis)
        timerActive = true
    }

    /**
     * Sets up the flexbox adapter for displaying words the user has chosen.
     */
    private fun setupChosenWordsView()
    {
        chosenWordsAdapter = WordsAdapter(requireActivity(), chosenWords, true, false)
        val layoutManager = FlexboxLayoutManager(requireActivity())

        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER

        chosenWordsAdapter.setClickListener(object : WordsAdapter.WordClickListener
        {
            override fun onWordClick(position: Int)
            {
                chosenWords.removeAt(position)

                // The bank index must be read before the removal at the same position. Example:
                // with bank ["b","a","c"], choosing index 2 and then index 0 gives chosen
                // ["c","b"] and positions [2,0]. Tapping chosen index 0 makes slot 2 available
                // again and leaves positions [0].
                val originalPosition = originalPositions[position]

                availableStates[originalPosition] = "available"

                originalPositions.removeAt(position)

                // Both lists change on every tap, so both adapters are fully refreshed.
                rawWordsAdapter.notifyDataSetChanged()
                chosenWordsAdapter.notifyDataSetChanged()
            }
        })

        val recyclerViewChosenWords = requireView().findViewById<RecyclerView>(ViewIds.recyclerViewChosenWords)

        recyclerViewChosenWords.layoutManager = layoutManager
        recyclerViewChosenWords.adapter = chosenWordsAdapter
    }

    /**
     * Sets up the adapter that displays all available words to be selected by the user.
     */
    private fun setupRawWordsView()
    {
        // The string is split on single spaces, so an empty wordsString gives one empty chip.
        val allWordsList = wordsString.split(" ")
        shuffledWords = ArrayList(allWordsList)
        shuffledWords.shuffle()

        // One "available" entry is added per shuffled word, which keeps the state indexes in line
        // with shuffledWords.
        for (i in shuffledWords.indices)
        {
            availableStates.add("available")
        }

        rawWordsAdapter = WordListAdapter2(requireActivity(), shuffledWords, availableStates, true)
        val layoutManager = FlexboxLayoutManager(requireActivity())

        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER

        rawWordsAdapter.setClickListener(object : WordListAdapter2.ClickListener
        {
            override fun onWordSelected(position: Int)
            {
                // The word and its bank index are appended together, which keeps chosenWords and
                // originalPositions the same length.
                chosenWords.add(shuffledWords[position])

                originalPositions.add(position)

                availableStates[position] = "chosen"

                rawWordsAdapter.notifyDataSetChanged()
                chosenWordsAdapter.notifyDataSetChanged()
            }

            override fun onAudioClicked()
            {
            }

            override fun onNextClicked()
            {
                // The "next" action ends the exercise by running the same check that the timer
                // uses when it expires.
                checkAnswer()
            }

            override fun onKeyboardClicked()
            {
            }
        })

        val recyclerViewAllWords = requireView().findViewById<RecyclerView>(ViewIds.recyclerViewAllWords)

        recyclerViewAllWords.layoutManager = layoutManager
        recyclerViewAllWords.adapter = rawWordsAdapter
    }

    /**
     * Displays the source expression on the screen without a trailing
     * remark in parentheses.
     */
    private fun displayExpression()
    {
        // Trimming first lets a ")" followed only by spaces count as the last character.
        var sourceExpression = expression.sourceExpression.trim()
        val length = sourceExpression.length

        var firstIndex = sourceExpression.indexOf("(")

        // With no "(" at all, the expression is shown unchanged.
        if(firstIndex == -1)
        {
            requireView().findViewById<TextView>(ViewIds.textViewExpression).text = sourceExpression
            return
        }
        else
        {
            val secondIndex = sourceExpression.indexOf(")")

            // The first ")" ends the text, so everything from the first "(" is cut off: "to eat
            // (verb)" becomes "to eat".
            if(secondIndex != -1 && secondIndex == length - 1)
            {
                sourceExpression = sourceExpression.substring(0, firstIndex)
                sourceExpression = sourceExpression.trim()
                requireView().findViewById<TextView>(ViewIds.textViewExpression).text = sourceExpression

                return
            }
            else
            {
                // The next "(" and the ")" after it are tried: "go (away) home (informal)" becomes
                // "go (away) home".
                firstIndex = sourceExpression.indexOf("(", firstIndex + 1)

                val newSecondIndex = sourceExpression.indexOf(")", firstIndex + 1)

                if(firstIndex != -1 && newSecondIndex == length - 1)
                {
                    sourceExpression = sourceExpression.substring(0, firstIndex)
                    sourceExpression = sourceExpression.trim()
                    requireView().findViewById<TextView>(ViewIds.textViewExpression).text = sourceExpression

                    return
                }
                else
                {
                    // A third "(" is tried the same way, for expressions with two earlier
                    // bracketed parts.
                    firstIndex = sourceExpression.indexOf("(", firstIndex + 1)
                    var secondIndex = sourceExpression.indexOf(")", firstIndex + 1)

                    if(firstIndex != -1 && secondIndex == length - 1)
                    {
                        sourceExpression = sourceExpression.substring(0, firstIndex)
                        sourceExpression = sourceExpression.trim()
                        requireView().findViewById<TextView>(ViewIds.textViewExpression).text = sourceExpression

                        return
                    }
                }
            }
        }

        // If no tried bracket ends the text, the full trimmed expression is shown.
        requireView().findViewById<TextView>(ViewIds.textViewExpression).text = sourceExpression
    }

    /**
     * Starts the global countdown timer for the follow loop.
     *
     * @param timeLimit Time limit in milliseconds.
     */
    private fun startGlobalTimer(timeLimit: Long)
    {
        DebugLog.log(this,"FOLLOW - start global timer")

        // GlobalTimer keeps a reference to this fragment and ticks every 100 ms until the limit
        // runs out.
        globalTimer = GlobalTimer(timeLimit,this)
        globalTimer?.start()

        timerPaused = false
    }

    /**
     * Countdown timer for the global time limit of the lesson.
     */
    class GlobalTimer(timeLimit: Long, private val fragment: TranslateWordsFragment2): CountDownTimer( timeLimit, 100 )
    {
        override fun onTick(millisUntilFinished: Long)
        {
            // The percentage of the limit still left; 3500 ms of 7000 gives 50.
            val progress = ((100 * millisUntilFinished) / fragment.timeLimit)
            fragment.remainingMillis = millisUntilFinished
        }

        override fun onFinish()
        {
            // On expiry, whatever the user has chosen so far is checked. checkAnswer also cancels
            // and clears the timers.
            fragment.checkAnswer()
        }
    }

    /**
     * The host activity implements this, and onAttach only keeps it when the context does.
     */
    interface AnswerListener
    {
        /**
         * Called when the user submits an answer.
         *
         * @param isWrong True when the answer is incorrect.
         * @param answer  The answer built from the chosen words.
         */
        fun onAnswerChecked(isWrong: Boolean, answer: String)
    }

    companion object Factory
    {
        /**
         * Creates a new instance of the fragment with given parameters.
         *
         * @param isTimeLimited       Whether the fragment is time-limited.
         * @param loopType            The type of loop being used.
         * @param lessonWordsString   A string containing all lesson words.
         * @return A configured instance of TranslateWordsFragment2.
         */
        fun newInstance(isTimeLimited: Boolean, loopType: String, lessonWordsString: String): TranslateWordsFragment2
        {
            val fragment = TranslateWordsFragment2()

            val bundle = Bundle()

            // These keys must match the ones read in onCreate. Storing them in the arguments
            // bundle lets them survive when the system recreates the fragment.
            bundle.putBoolean("isTimeLimited", isTimeLimited)
            bundle.putString("loopType", loopType)
            bundle.putString("wordsString", lessonWordsString)

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onDetach()
    {
        super.onDetach()

        // Clearing the listener and timers stops a running timer from reporting to a detached
        // host.
        listener = null
        cancelTimers()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // initLesson looks up views with requireView, so it can only run once the view exists.
        initLesson()

        if(isTimeLimited)
        {
            startFollowTimer()
        }
    }

    /**
     * Called when the fragment is first attached to its context.
     * Sets the listener if the context implements the AnswerListener interface.
     */
    override fun onAttach(context: Context)
    {
        super.onAttach(context)

        if (context is AnswerListener)
        {
            listener = context
        }
    }

    /**
     * Fragment creation callback.
     * Retrieves arguments from the bundle and initializes the expression data.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // If no arguments were given, isTimeLimited stays false and wordsString stays empty. A
        // missing string key falls back to "".
        arguments?.let {
            isTimeLimited = it.getBoolean("isTimeLimited")
            loopType = it.getString("loopType","")
            wordsString = it.getString("wordsString","")
        }

        settings = getSettings(requireActivity()).currentLanguage
        // The lateinit expression is loaded here; displayExpression and initLesson need it later.
        expression = getSettings(requireActivity()).getExpression()
    }

    /**
     * Creates and returns the view for the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The layout is inflated without attaching it to the container, and the fragment manager
        // adds it.
        return inflater.inflate(R.layout.fragment_translate_words_kids, container, false)
    }

    override fun onDestroy()
    {
        DebugLog.log(this, "FOLLOW - DESTROY FRAGMENT TRANSLATE")
        super.onDestroy()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
