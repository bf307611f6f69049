/*
 * Runs a listening exercise. It plays an expression's audio, shows the expression's words
 * shuffled, and lets the player tap them, in order, into an answer area. The built answer is
 * compared with the expression's target text, and the result goes to the host, which must
 * implement AnswerListener. Two pairs of parallel lists carry the state: shuffledWords with
 * wordAvailability, indexed by position in the shuffled list, and chosenWords with
 * chosenWordPositions, indexed by position in the answer. In timed mode a CountDownTimer starts
 * with the view and submits the current answer by itself when it runs out.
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.jalranix.app_fr.R
import java.io.File
import java.util.Collections

// Écoute : le joueur entend une phrase et la reconstitue à partir de mots mélangés.
// Avec isTimeLimited, la réponse est validée automatiquement à la fin de la minuterie.
class AudioWordsFragment : Fragment() {

    /**
     * isWrong is true when the built answer differs from the target text, and userAnswer is the
     * exact string that was compared.
     */
    interface AnswerListener { fun onResult(isWrong: Boolean, userAnswer: String) }
    /**
     * Assigned in onAttach and cleared in onDetach; the safe calls in checkAnswer drop any result
     * produced after detach.
     */
    private var listener: AnswerListener? = null

    /**
     * Read from the arguments in onCreate; when true, onViewCreated starts the countdown.
     */
    private var isTimeLimited:  Boolean = false

    companion object {
        /**
         * Putting the flag in the arguments bundle, instead of a constructor parameter, lets
         * onCreate read it back whenever the fragment is created.
         */
        fun newInstance(isTimeLimited: Boolean): AudioWordsFragment =
            AudioWordsFragment().apply {
                arguments = Bundle().also { it.putBoolean("isTimeLimited", isTimeLimited) }
            }
    }

    /**
     * Loaded in onCreate from the settings; targetExpression supplies both the word tiles and the
     * correct answer, and audioFileName names the sound.
     */
    private lateinit var expression: Expression
    private lateinit var expressionWords: List<String>
    private var expressionParsed: Boolean = false
    /**
     * At most one player is held; stopSound releases it before a new one is created.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val preferBundledSounds: Boolean = true
    private lateinit var rawWordsAdapter: WordListAdapter2
    private lateinit var chosenWordsAdapter: WordsAdapter
    /**
     * Same length as wordAvailability, and both are indexed by tile position in the raw list.
     */
    private var shuffledWords:    ArrayList<String> = arrayListOf()
    private var chosenWords:      ArrayList<String> = arrayListOf()
    /**
     * Each entry is "available" or "chosen"; the raw adapter receives this list together with the
     * words.
     */
    private var wordAvailability: ArrayList<String> = arrayListOf()
    /**
     * Entry i is the index in shuffledWords of chosenWords[i]; removing an answer word uses it to
     * mark the right tile available again, even when the same word appears twice.
     */
    private var chosenWordPositions: ArrayList<Int> = arrayListOf()

    private var scoreTracker: Language = Language()

    // ── Timer ───────────────────────────────────────────────────────────────
    // 7 s pour écouter la phrase et répondre
    private val TIME_LIMIT_MS = 7_000L

    /**
     * Refreshed on every 100 ms tick of GlobalTimer; -1 means no countdown has been initialised.
     */
    private var remainingTime: Long = -1
    private var timerRunning: Boolean = false
    private var globalTimer: CountDownTimer? = null
    private var hintTimer: CountDownTimer? = null
    private var globalTimerActive: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            isTimeLimited = args.getBoolean("isTimeLimited")
        }
        // Assumes the fragment is attached, because activity!! throws otherwise.
        expression = getSettings(activity!!).getCurrentExpression()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_audio_words, container, false)

    // =========================================================================
    // ── Lifecycle ────────────────────────────────────────────────────────────
    // =========================================================================

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickListeners()
        bindExpression()
        // The countdown starts after bindExpression has begun playback, so the 7 s cover listening
        // as well as answering.
        if (isTimeLimited) initGlobalTimer()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast with a RuntimeException when the host does not implement AnswerListener.
        listener = context as? AnswerListener
            ?: throw RuntimeException("$context must implement Listener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // Releasing the player and cancelling the countdown here keeps audio and a late onFinish
        // from outliving the fragment.
        stopSound()
        cancelTimers()
    }

    // =========================================================================
    // ── Setup UI ─────────────────────────────────────────────────────────────
    // =========================================================================

    fun setClickListeners() {
        // Uses requireView, so it only works once the view exists; onViewCreated calls it first.
        requireView().findViewById<Button>(ViewIds.checkButton)
            .setOnClickListener { view -> onCheckClick(view) }
        requireView().findViewById<ConstraintLayout>(ViewIds.replayLayout)
            .setOnClickListener { view -> onReplayClick(view) }
        requireView().findViewById<Button>(ViewIds.hideButton)
            .setOnClickListener { view -> onHideClick(view) }
    }

    private fun bindExpression() {
        requireView().findViewById<TextView>(ViewIds.labelText).text =
            scoreTracker.label.capitalize()

        expressionWords = expression.targetExpressions.split(";")
        expressionParsed = false

        // setupRawWords clears the shared lists before setupChosenWords binds its adapter to
        // chosenWords, so every bind starts with an empty answer.
        loadImages()
        setupRawWords()
        setupChosenWords()
        // Lecture automatique de la phrase
        playExpression()
    }

    // =========================================================================
    // ── Logique des réponses ─────────────────────────────────────────────────
    // =========================================================================

    private fun checkAnswer() {
        // Cancelling first keeps a manual check from being followed by a second result from the
        // timer's onFinish.
        cancelTimers()
        var answerString = ""
        // With no words chosen, the placeholder "..." is reported as the answer.
        if (chosenWords.size == 0) {
            answerString = "..."
        } else {
            // Words are joined with a trailing space each, then trimmed; for example chosen ["Je",
            // "suis", "là"] builds "Je suis là " and becomes "Je suis là".
            for (i in 0 until chosenWords.size) {
                answerString = "$answerString${chosenWords[i]} "
            }
            answerString = answerString.trim().replace("\\s+", " ")
        }

        // Empty is only possible when every chosen word is an empty string, which happens when the
        // target text contains consecutive spaces; that case is reported as wrong.
        if (answerString.length > 0) {
            // Exact, case-sensitive comparison: "suis Je là" against "Je suis là" gives isWrong =
            // true.
            val isWrong = answerString != expression.targetExpression
            listener?.onResult(isWrong, answerString)
        } else {
            listener?.onResult(true, answerString)
        }
    }

    // =========================================================================
    // ── Timer ─────────────────────────────────────────────────────────────────
    // =========================================================================

    // Timer global actif dès le début : les 7 s couvrent à la fois la lecture et la réponse
    private fun initGlobalTimer() {
        DebugLog.log(this, "FOLLOW - init global timer")
        // Every timed start uses the full 7 s.
        remainingTime = TIME_LIMIT_MS
        startGlobalTimer(remainingTime)
        globalTimerActive = true
    }

    private fun startGlobalTimer(millis: Long) {
        DebugLog.log(this, "FOLLOW - start global timer")
        // Ticks every 100 ms; the previous reference is simply overwritten, so cancelTimers must
        // run before a restart.
        globalTimer = GlobalTimer(millis, this).also { it.start() }
        timerRunning = false
    }

    /**
     * Safe to call repeatedly; it is called both on check and on detach.
     */
    private fun cancelTimers() {
        globalTimer?.cancel()
        globalTimer = null
        hintTimer?.cancel()
        hintTimer = null
        globalTimerActive = false
    }

    private inner class GlobalTimer(
        val millis: Long,
        private val fragment: AudioWordsFragment
    ) : CountDownTimer(millis, 100L) {

        override fun onTick(millisUntilFinished: Long) {
            // Only stores the remaining time; nothing on screen is updated here.
            fragment.remainingTime = millisUntilFinished
        }

        override fun onFinish() {
            // On time-out, whatever is in the answer area is submitted, including the "..."
            // placeholder if it is empty.
            fragment.checkAnswer()
        }
    }

    // =========================================================================
    // ── Images du haut ───────────────────────────────────────────────────────
    // =========================================================================

    private fun loadImages() {
        val radius = activity!!.resources
            .getDimension(R.dimen.cornerRadiusImage)

        Glide.with(activity!!)
            .load(R.drawable.certif_skill_2)
            .centerCrop()
            .dontAnimate()
            .into(requireView().findViewById<ImageView>(ViewIds.firstImage))

        Glide.with(activity!!)
            .load(R.drawable.img_podcast_3)
            .centerCrop()
            .dontAnimate()
            .into(requireView().findViewById<ImageView>(ViewIds.secondImage))

        // The hide button sets this layout to GONE; only a new call to loadImages makes it visible
        // again.
        requireView().findViewById<ConstraintLayout>(ViewIds.imagesLayout)
            .setVisibility(View.VISIBLE)
    }

    // =========================================================================
    // ── Gestionnaires de clic ────────────────────────────────────────────────
    // =========================================================================

    private fun onCheckClick(view: View) {
        val anim: Animation = AnimationUtils
            .loadAnimation(activity, R.anim.blink)
        requireView().findViewById<TextView>(ViewIds.checkText)
            .startAnimation(anim)
        checkAnswer()
    }

    private fun onReplayClick(view: View) {
        val anim: Animation = AnimationUtils
            .loadAnimation(activity, R.anim.blink)
        requireView().findViewById<ImageView>(ViewIds.replayIcon)
            .startAnimation(anim)
        playExpression()
    }

    private fun onHideClick(view: View) {
        val anim: Animation = AnimationUtils
            .loadAnimation(activity, R.anim.blink)
        requireView().findViewById<ImageView>(ViewIds.hideIcon)
            .startAnimation(anim)
        requireView().findViewById<ConstraintLayout>(ViewIds.imagesLayout)
            .setVisibility(View.GONE)
    }

    // =========================================================================
    // ── Lecture audio ────────────────────────────────────────────────────────
    // =========================================================================

    fun stopSound() {
        // Stop, reset, release, then null, so the next playSound always creates a fresh player.
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private fun playSound(context: Context, soundFile: String) {
        stopSound()
        // preferBundledSounds is always true, so the bundled audio resource is tried first and the mp3
        // in the private "sounds" directory is the fallback.
        if (preferBundledSounds) {
            // Playback falls back to the other source only when the first one reports failure by
            // returning false.
            if (!playFromRaw(context, soundFile)) playFromFile(context, soundFile)
        } else {
            if (!playFromFile(context, soundFile)) playFromRaw(context, soundFile)
        }
    }

    private fun playFromFile(context: Context, soundFile: String): Boolean {
        // getDir creates the private directory if it is missing; the file is looked up as the name
        // plus ".mp3".
        val cw = context.getDir("sounds", Context.MODE_PRIVATE)
        val file = File(cw, "$soundFile.mp3")
        if (file.exists()) {
            val audioUri: Uri = Uri.fromFile(file)
            try {
                // MediaPlayer.create returns null on failure, and the null check below turns that
                // into false so playSound tries the other source.
                mediaPlayer = MediaPlayer.create(context, audioUri)
                mediaPlayer?.start()
                return mediaPlayer != null
            } catch (e: Exception) { return false }
        }
        return false
    }

    private fun playFromRaw(context: Context, soundFile: String): Boolean {
        // Resolves the bundled resource by name; null means no such resource exists.
        val soundID: Int? = LanguageHelper
            .findAudioResource(activity!!, soundFile)
        if (soundID != null) {
            try {
                mediaPlayer = MediaPlayer.create(context, soundID)
                mediaPlayer?.start()
                return mediaPlayer != null
            } catch (e: Exception) { return false }
        }
        return false
    }

    // =========================================================================
    // ── Zone de réponse (RecyclerViews) ─────────────────────────────────────
    // =========================================================================

    private fun setupChosenWords() {
        chosenWordsAdapter = WordsAdapter(activity!!, chosenWords, false, false)

        val layoutManager = FlexboxLayoutManager(activity!!)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER

        chosenWordsAdapter.setClickListener(object : WordsAdapter.WordClickListener {
            override fun onWordClick(position: Int) {
                // The source index is read from chosenWordPositions before that entry is removed,
                // keeping both answer lists aligned. For example, with answer positions [3, 0],
                // tapping answer 0 makes tile 3 available again and leaves [0].
                chosenWords.removeAt(position)
                val sourcePos = chosenWordPositions[position]
                wordAvailability[sourcePos] = "available"
                chosenWordPositions.removeAt(position)
                // Both adapters are refreshed because one tap changes both the tile states and the
                // answer list.
                rawWordsAdapter.notifyDataSetChanged()
                chosenWordsAdapter.notifyDataSetChanged()
            }
        })

        val rv = requireView().findViewById<RecyclerView>(ViewIds.chosenWordsRecycler)
        rv.layoutManager = layoutManager
        rv.adapter = chosenWordsAdapter
    }

    private fun setupRawWords() {
        // Splits on single spaces, so punctuation stays attached to its word and repeated words
        // become separate tiles.
        val words = expression.targetExpression.split(" ")

        // Shuffles a copy, so targetExpression keeps the original order for the comparison in
        // checkAnswer.
        shuffledWords = ArrayList(words)
        Collections.shuffle(shuffledWords)

        wordAvailability.clear()
        chosenWords.clear()
        chosenWordPositions.clear()
        // Adds one "available" entry per tile, so the availability list matches shuffledWords in
        // length.
        for (i in 1..shuffledWords.size) {
            wordAvailability.add("available")
        }

        rawWordsAdapter = WordListAdapter2(
            activity!!, shuffledWords, wordAvailability, false
        )

        val layoutManager = FlexboxLayoutManager(activity!!)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER

        rawWordsAdapter.setClickListener(object : WordListAdapter2.ClickListener {
            override fun onWordSelected(position: Int) {
                // The tile's position is recorded together with its text, so a later removal can
                // restore exactly this tile.
                chosenWords.add(shuffledWords[position])
                chosenWordPositions.add(position)
                wordAvailability[position] = "chosen"
                rawWordsAdapter.notifyDataSetChanged()
                chosenWordsAdapter.notifyDataSetChanged()
            }
            // The raw list's next action submits the answer through the same path as the check
            // button.
            override fun onNextClicked() { checkAnswer() }
            override fun onAudioClicked() {}
            override fun onKeyboardClicked() {}
        })

        val rv = requireView().findViewById<RecyclerView>(ViewIds.rawWordsRecycler)
        rv.layoutManager = layoutManager
        rv.adapter = rawWordsAdapter
    }

    // =========================================================================
    // ── Lecture de la phrase ─────────────────────────────────────────────────
    // =========================================================================

    private fun playExpression() {
        val audioFile = expression.audioFileName
        // Called on bind and on every replay tap; playSound stops any playback already running
        // first.
        playSound(activity!!, audioFile)
    }
}
