/*
 * Runs a listening exercise: it plays the expression's audio, then shows the expression's words
 * shuffled together with a few distractor words from the lesson, and the user taps words to build
 * a sentence. Two pairs of parallel lists back the screen: rawWords with wordStates, which marks
 * each tile "available" or "chosen", and chosenWords with wordsOriginalPositions, which points
 * back into rawWords so a removed word can be freed again. Pressing next, or the end of the
 * optional seven-second countdown, calls checkAnswer. checkAnswer compares the built sentence
 * against each semicolon-separated accepted answer and reports the result to the host through
 * AudioWordsListener.
 */
package app.lesson2

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.adapters.WordListAdapter2
import app.adapters.WordsAdapter
import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import app.progress.normalizeText
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.jalranix.app_fr.R
import java.io.File
import java.util.Locale

// AudioWordsFragment2 - words fragment for the listening exercise

class AudioWordsFragment2: Fragment() {


    // params
    private var userPreferences: Language = Language()
    /**
     * Read from stored settings in onCreate; it supplies the audio file name, the text that is
     * split into tiles and the list of accepted answers.
     */
    private lateinit var expression: Expression
    private var isTimeLimited: Boolean = false
    private var loopType: String = ""
    /**
     * Space-separated pool of lesson words from which distractors are drawn; empty tokens are
     * dropped before use.
     */
    private var lessonWordsString: String = ""
    /**
     * When this equals "wrong", one fewer distractor is offered for expressions of up to five
     * words.
     */
    private var streakType: String = ""

    // data
    private var rawWords = ArrayList<String>()
    /**
     * Kept the same length and order as wordsOriginalPositions: entry i of that list is the index
     * in rawWords of chosenWords[i].
     */
    private var chosenWords = ArrayList<String>()
    /**
     * Parallel to rawWords, holding one state string per tile.
     */
    private var wordStates = ArrayList<String>()
    private var wordsOriginalPositions = ArrayList<Int>()

    // recycler view adapters
    private lateinit var rawWordsAdapter: WordListAdapter2
    private lateinit var chosenWordsAdapter: WordsAdapter

    // sound
    private var preferBundledSound = true
    /**
     * At most one player is kept; stopSound releases it before a new one is created.
     */
    private var mediaPlayer: MediaPlayer? = null

    // vibrator
    private lateinit var wordVibrator: Vibrator

    /**
     * Accepted answers; while this is null, checkAnswer reports any non-empty answer as an error.
     */
    private var expressionParts: List<String>? = null

    // timers
    private val timeLimitMillis = 7000L
    private var timerActive = false
    private var globalTimer: CountDownTimer? = null
    private var wordTimer: CountDownTimer? = null
    private var timerFinished = false
    /**
     * Overwritten on every timer tick with the milliseconds left.
     */
    private var remainingMillis = -1L // initial value

    // Interface
    interface AudioWordsListener {
        /**
         * isError is true for a wrong or empty answer; chosenAnswer is the chosen words joined
         * with single spaces.
         */
        fun onAnswerChecked(isError: Boolean, chosenAnswer: String)
    }


    // LIFECYCLE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only if the host implements the interface; otherwise results are
        // dropped, because every call uses a safe call.
        if (context is AudioWordsListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // arguments
        val args = arguments;
        // Without arguments the defaults stay in place: no time limit and empty strings.
        if (args != null) {
            isTimeLimited = args.getBoolean("isTimeLimited")
            loopType = args.getString("loopType" , "")
            lessonWordsString = args.getString("wordsString", "")
            streakType = args.getString("streakType", "")
        }


        // user preferences
        userPreferences = getSettings(requireActivity()).currentLanguage
        expression = getSettings(requireActivity()).expression
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audio_words_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // loadWords needs the inflated view, so it runs here and not in onCreate; the vibrator is
        // set before this method returns, so it is ready before any tap callback can call
        // vibrateWord.
        initViews()
        loadWords()

        // init vibrator
        wordVibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // play the expression
        playExpression()

        if (isTimeLimited) {
            initGlobalTimer()
        }

    }

    private fun initViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        this.listener = null

        // The player is released and the countdown cancelled, so no sound and no timed checkAnswer
        // call outlives the host.
        stopSound()
        cancelTimers()
    }

    override fun onDestroy() {

        DebugLog.log(this, "FOLLOW - DESTROY FRAGMENT TRANSLATE")

        super.onDestroy()
    }

    private var listener: AudioWordsListener? = null





    // ===== View Method =====

    fun stopSound() {

        // Does nothing when no player exists; after release the field is set to null so that
        // playSound can create a fresh player.
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    private fun playExpression() {
        // play the expression sound
        val expressionAudioFileName = expression.audioFileName
        playSound(requireActivity(), expressionAudioFileName)
    }

    /**
     * Builds the tile list from the expression's words plus lesson distractors, fills wordStates
     * to match it, and wires the tile adapter's callbacks.
     */
    private fun setupRawWords() {

        // == EXPRESSION WORDS ==

        // remove the ?!
        val expressionWordsReplacement = expression.targetExpression.replace("!", "")
            .replace("?", "")
            .replace("¿", "")
            .replace("¡", "")
            .trim()

        // Punctuation is stripped before splitting, so "¿Dónde está?" becomes the tiles "Dónde"
        // and "está".
        val wordsArray = ArrayList(expressionWordsReplacement.split(" "))
        val expressionWordsCount = wordsArray.size


        // == EXTRA WORDS ==
        // additional wrong words

        val lessonWords =  lessonWordsString.split(" ").filter { it.isNotEmpty() }


        // distractors count by expression length
        val distractorsCount: Int
        // Longer expressions get fewer distractors: 3 words gives 4, 4 gives 3, 5 gives 2, and 6
        // or more gives 1.
        if (expressionWordsCount <= 3) {
            distractorsCount = 4
        } else if (expressionWordsCount <= 4) {
            distractorsCount = 3
        } else if (expressionWordsCount <= 5) {
            distractorsCount = 2
        } else {
            distractorsCount = 1
        }


        // reduce the distractors count for wrong streak (up to 5 expression words)
        val distCount = if (streakType == "wrong" && expressionWordsCount <= 5) distractorsCount - 1 else distractorsCount


        // arraylist of remaining words from lesson to choose distractors
        val remaining = ArrayList(lessonWords)
        // The pool is shuffled so each exercise can get different distractors; if the pool holds
        // too few unique words, fewer than distCount are added.
        remaining.shuffle()

        var addedCount = 0

        // choose distractors
        for (i in 0 until remaining.size) {
            val word = remaining[i]

            // don't add the word if already exists
            if (!wordsArray.contains(word)) {

                wordsArray.add(word)
                addedCount += 1

                // enough found
                if (addedCount == distCount) {
                    break
                }
            }
        }

        rawWords = ArrayList(wordsArray)
        // Shuffling mixes the expression words with the distractors, so the correct order is not
        // shown.
        rawWords.shuffle()

        // One "available" entry per tile keeps wordStates index-aligned with rawWords.
        for (i in 1..rawWords.size) {
            wordStates.add("available")
        }

        // the raw words adapter callback
        val wordListAdapterCallback: WordListAdapter2.ClickListener = object : WordListAdapter2.ClickListener {

            override fun onKeyboardClicked() {
                // nothing
            }

            override fun onNextClicked() {

                vibrateWord()

                // check answer
                checkAnswer()
            }

            override fun onAudioClicked() {
                vibrateWord()
                playExpression()
            }

            // position is an index into rawWords. The word and its index are appended together so
            // that both chosen lists stay aligned, and the tile is marked "chosen".
            override fun onWordSelected(position: Int) {

                vibrateWord()

                // add the word to the sequence
                chosenWords.add(rawWords.get(position))

                // original position
                wordsOriginalPositions.add(position)

                // selected
                wordStates.set(position, "chosen")

                // refresh the adapter to update the state
                rawWordsAdapter.notifyDataSetChanged()

                // refresh sequence adapter
                chosenWordsAdapter.notifyDataSetChanged()
            }
        }

        // the words first part
        rawWordsAdapter = WordListAdapter2(requireActivity(), rawWords, wordStates, false, true, false)
        // Tiles are laid out in wrapping rows, centred.
        val wordsFirstLayoutManager = FlexboxLayoutManager(requireActivity())
        wordsFirstLayoutManager.flexDirection = FlexDirection.ROW
        wordsFirstLayoutManager.justifyContent = JustifyContent.CENTER
        rawWordsAdapter.setClickListener(wordListAdapterCallback)
        requireView().findViewById<RecyclerView>(ViewIds.rawWordsRecycler).layoutManager = wordsFirstLayoutManager
        requireView().findViewById<RecyclerView>(ViewIds.rawWordsRecycler).adapter = rawWordsAdapter
        requireView().findViewById<RecyclerView>(ViewIds.rawWordsRecycler).isNestedScrollingEnabled = false
    }

    private fun setupChosenWords() {

        chosenWordsAdapter = WordsAdapter(requireActivity(), chosenWords, false, false)
        chosenWordsAdapter.setClickListener(object: WordsAdapter.WordClickListener {
            // position is an index into chosenWords; the matching rawWords index comes from
            // wordsOriginalPositions at the same position.
            override fun onWordClick(position: Int) {

                vibrateWord()

                // remove the selected word
                chosenWords.removeAt(position)

                // rebuild the word states (available / selected)
                val wordOriginalPosition = wordsOriginalPositions[position]

                // available state
                wordStates.set(wordOriginalPosition, "available")

                // remove the original position
                wordsOriginalPositions.removeAt(position)

                // refresh adapter
                rawWordsAdapter.notifyDataSetChanged()
                chosenWordsAdapter.notifyDataSetChanged()
            }
        })

        val wordsLayoutManager = FlexboxLayoutManager(requireActivity())
        wordsLayoutManager.flexDirection = FlexDirection.ROW
        wordsLayoutManager.justifyContent = JustifyContent.FLEX_START
        requireView().findViewById<RecyclerView>(ViewIds.chosenWordsRecycler).layoutManager = wordsLayoutManager
        requireView().findViewById<RecyclerView>(ViewIds.chosenWordsRecycler).adapter = chosenWordsAdapter
    }

    private fun loadWords() {

        // words
        expressionParts = expression.targetExpressions.split(";")

        setupRawWords()

        setupChosenWords()

        // show-hide the progress bar
        if (isTimeLimited) {
            // INVISIBLE hides the bar but keeps its layout space.
            requireView().findViewById<ProgressBar>(ViewIds.timerProgressBar).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(ViewIds.timerProgressBar).visibility = View.INVISIBLE
        }
    }

    /**
     * Timers are cancelled first, so a running countdown cannot finish later and report a second
     * result after next was pressed.
     */
    private fun checkAnswer() {

        // stop timer
        cancelTimers()

        // build the user answer
        var userAnswer = ""
        // The words are joined with spaces, trimmed and whitespace runs collapsed, so
        // ["je","suis"] becomes "je suis".
        if (chosenWords.size != 0) {
            for (i in 0 until chosenWords.size) {
                userAnswer += chosenWords[i] + " "
            }
            userAnswer = userAnswer.trim()

            userAnswer = userAnswer.replace(Regex("\\s+"), " ")
        }

        var isError = true


        // ==== STRICT ORDER CHECK =====

        if (userAnswer.length > 0) {

            // the correct sentences
            val correctAnswers = expressionParts
            if (correctAnswers != null) {

                var isAnswerCorrect = false

                for (i in correctAnswers.indices) {

                    // compare normalized, without apostrophes and spaces
                    val correctExpressionComparison = normalizeText(correctAnswers[i].replace("'", " ")).lowercase(Locale.getDefault()).replace(" ", "").trim()

                    val userAnswerComparison = normalizeText(userAnswer.replace("'", " ")).lowercase(Locale.getDefault()).replace(" ", "")
                    if (correctExpressionComparison == userAnswerComparison) {

                        isAnswerCorrect = true
                        break

                    } else if (correctExpressionComparison == userAnswerComparison) {

                        isAnswerCorrect = true
                        break
                    }
                }

                // isError stays true when no accepted answer matches.
                isError = !isAnswerCorrect;
            }

            listener?.onAnswerChecked(isError, userAnswer)

        } else {

            // empty answer

            // call the null answer
            listener?.onAnswerChecked(true, userAnswer)
        }
    }

    private fun initGlobalTimer() {

        DebugLog.log(this, "FOLLOW - init global timer")

        // reset value
        remainingMillis = timeLimitMillis
        // Each start counts down the full 7000 ms.
        startGlobalTimer(remainingMillis)

        timerActive = true
    }

    private fun startGlobalTimer(timeMillis: Long) {

        DebugLog.log(this, "FOLLOW - start global timer")

        // start timer
        globalTimer = GlobalCountdownTimer(timeMillis, this)
        globalTimer!!.start()
        timerFinished = false
    }

    private fun cancelTimers() {

        if (globalTimer != null) {
            globalTimer!!.cancel()
            globalTimer = null
        }

        if (wordTimer != null) {
            wordTimer!!.cancel()
            wordTimer = null
        }

        timerActive = false
    }

    /**
     * Ticks every 100 ms and holds the fragment directly; it is cancelled by checkAnswer and
     * onDetach.
     */
    private class GlobalCountdownTimer(millisInFuture: Long, private val fragment: AudioWordsFragment2) :
        CountDownTimer(millisInFuture, 100) {

        override fun onTick(millisUntilFinished: Long) {

            // decrements the progress bar
            val progress = 100 * millisUntilFinished / fragment.timeLimitMillis
            // The view is null once it has been destroyed, so the lookup is null-checked.
            val progressView = fragment.view?.findViewById<ProgressBar>(ViewIds.timerProgressBar)

            if (progressView != null) {
                progressView.progress = progress.toInt()
            }

            // update the remaining value
            fragment.remainingMillis = millisUntilFinished
        }

        override fun onFinish() {

            // On timeout, whatever words are chosen are submitted; an empty selection counts as an
            // error.
            fragment.checkAnswer()
        }
    }

    private fun vibrateWord() {
        // API 26 and above uses VibrationEffect for a 30 ms pulse; older versions use the
        // deprecated duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //deprecated in API 26
            wordVibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            wordVibrator.vibrate(30)
        }
    }






    // ==== Sound =====

    private fun playSound(context: Context, soundName: String) {

        // The previous sound is stopped first so only one player exists. Because
        // preferBundledSound is true, the bundled resource is tried before the downloaded file.
        stopSound()

        if (preferBundledSound) {

            if (!playSoundResource(context, soundName)) {
                playSoundFile(context, soundName)
            }

        } else {

            if (!playSoundFile(context, soundName)) {
                playSoundResource(context, soundName)
            }
        }
    }

    /**
     * Looks for "<sound>.mp3" in the app-private "sounds" directory and returns true only when a
     * player was created and started; MediaPlayer.create returns null when it cannot prepare the
     * source.
     */
    private fun playSoundFile(context: Context, sound: String): Boolean {

        // try from local file
        val sounddir = context.getDir("sounds", Context.MODE_PRIVATE)
        val soundPath = File(sounddir, "$sound.mp3")

        if (soundPath.exists()) {

            val audioUri = Uri.fromFile(soundPath)

            try {

                mediaPlayer = MediaPlayer.create(context, audioUri)
                if (mediaPlayer != null) {
                    mediaPlayer!!.start()
                }

            } catch (e: Exception) {
                return false
            }

            return mediaPlayer != null

        } else {
            return false // file don't exists
        }
    }

    private fun playSoundResource(context: Context, soundName: String): Boolean {

        // A null result means there is no bundled audio for this name, so the caller falls back to
        // the file.
        val resourceId = LanguageHelper.findAudioResource(requireActivity(), soundName)

        if (resourceId != null) {

            try {

                mediaPlayer = MediaPlayer.create(context,  resourceId!!)
                if (mediaPlayer != null) {
                    mediaPlayer!!.start()
                }

            } catch (e: Exception) {
                return false
            }

            return mediaPlayer != null

        } else {
            return false // resource doesn't exist
        }
    }

    companion object AudioWordsFactory {

        /**
         * The argument keys must match those read in onCreate; lessonWordsString is stored under
         * "wordsString".
         */
        fun newInstance(isTimeLimited: Boolean, loopType: String, lessonWordsString: String, streakType: String): AudioWordsFragment2 {

            val fragment = AudioWordsFragment2()

            val args = Bundle()
            args.putBoolean("isTimeLimited", isTimeLimited)
            args.putString("loopType", loopType)
            args.putString("wordsString", lessonWordsString)
            args.putString("streakType", streakType)
            fragment.setArguments(args)

            return fragment
        }
    }
}
