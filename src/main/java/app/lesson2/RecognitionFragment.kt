/*
 * Runs one spoken-answer exercise. The fragment shows a source expression and records the
 * learner's reply with the platform SpeechRecognizer, optionally under a 7-second countdown. It
 * then scores the recognized text against the accepted target phrasings and reports the result to
 * the host activity. Control runs from a press on the record button to startListening, then
 * through the RecognitionListener callbacks to submitAnswer, which sends a single score through
 * OnRecoFragmentInteraction. The timer, the resultDelivered flag and the recording flag are shared
 * state that keep one press and one answer per recognition session.
 */
package app.lesson2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import app.progress.normalizeText

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalranix.app_fr.Activity.Activity_Lesson
import com.jalranix.app_fr.R

import java.util.Locale

class RecognitionFragment : Fragment(), RecognitionListener {

    /**
     * Loaded from settings in onCreate; every view and scoring method reads it, so they must not
     * run before onCreate.
     */
    private lateinit var expression: Expression
    /**
     * Read from the fragment arguments in onCreate; when true the progress bar is shown and the
     * countdown starts in onViewCreated.
     */
    private var isTimeLimited = false

    /**
     * The host activity, set in onAttach and cleared in onDestroy; recognizer callbacks arriving
     * after onDestroy take the null-listener branch.
     */
    private var listener: OnRecoFragmentInteraction? = null
    private var speechRecognizer: SpeechRecognizer? = null
    private var recognizerIntent: Intent? = null
    private var mediaPlayer: MediaPlayer? = null
    private var globalTimer: CountDownTimer? = null

        /**
         * Reset to false each time startCountdown runs.
         */
        private var timerFinished = false
    private var timerActive = false
    /**
     * When true, a press reports score 0 with an empty answer directly instead of starting the
     * recognizer.
     */
    private var skipRecognition = false
    /**
     * Set on the first ACTION_DOWN so repeated presses don't start a second recognition; only the
     * startListening failure path and onViewCreated set it back to false.
     */
    private var recording = false

    private var hintsEnabled = true
    /**
     * Target language code taken from the expression; initSpeechRecognizer strips its level suffix
     * before turning it into a locale tag.
     */
    private var languageCode = ""
    private var languagePair = Language()

    /**
     * Makes submitAnswer deliver at most one answer; onReadyForSpeech clears it at the start of
     * each recognition session.
     */
    private var resultDelivered = false

    /**
     * Countdown length; onTick turns the remaining time into a percentage of this value.
     */
    private val timeLimitMillis = 7000L

    companion object {
        /**
         * Stores the flag in the arguments Bundle so that onCreate can read it back.
         */
        fun createInstance(isTimeLimited: Boolean): RecognitionFragment {
            return RecognitionFragment().apply {
                arguments = Bundle().apply { putBoolean("isTimeLimited", isTimeLimited) }
            }
        }
    }

    /**
     * Must run after expression is loaded; displayExpressionText fills the TextView before
     * capitalizeFirstLetter reads it back, so the order of the first two calls matters.
     */
    private fun setupViews() {
        displayExpressionText()
        capitalizeFirstLetter()

        // The bar is kept INVISIBLE rather than GONE, so it still takes its space in the layout
        // when untimed.
        if (isTimeLimited) {
            requireView().findViewById<ProgressBar>(ViewIds.timerProgressBar).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(ViewIds.timerProgressBar).visibility = View.INVISIBLE
        }

        showExpression()

        // The pulse runs on the record button until the first press clears it.
        val anim = android.view.animation.AnimationUtils.loadAnimation(requireContext(), R.anim.pulse_unit)
        val circle = requireView().findViewById<android.widget.FrameLayout>(ViewIds.recordButtonLayout)
        circle.startAnimation(anim)
    }

    private fun setupListeners() {
        // A touch listener is used instead of a click listener so that recording starts on
        // ACTION_DOWN.
        requireView().findViewById<Button>(ViewIds.recordButton)?.setOnTouchListener { view, event -> handleTouch(view, event) }
        requireView().findViewById<Button>(ViewIds.skipButton)
            .setOnClickListener { handleButtonClick(it) }
    }

    /**
     * Returns true for down and up so that the touch stream is consumed; every other action
     * returns false.
     */
    private fun handleTouch(view: View, event: MotionEvent) = when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            DebugLog.log(this, "FOLLOW - on touch listener - action down")
            if (!recording) {
                recording = true
                // The start sound plays before recognition begins, so it is not recorded into the
                // answer.
                playRecordStartSound()

                val circle = requireView().findViewById<android.widget.FrameLayout>(ViewIds.recordButtonLayout)
                circle.clearAnimation()

                if(isTimeLimited) {
                    // Pressing stops the countdown, so once recognition starts the time limit no
                    // longer ends the answer.
                    cancelTimer()
                }

                val anim = android.view.animation.AnimationUtils.loadAnimation(requireContext(), R.anim.blink)
                val icon = requireView().findViewById<ImageView>(ViewIds.recordIcon)
                icon.startAnimation(anim)

                    if(skipRecognition)
                        listener?.onAnswer(0, "", skipRecognition)
                    else {
                        try {
                            // Recognition results come back through onResults or onError; both
                            // lead to submitAnswer.
                            speechRecognizer!!.startListening(recognizerIntent!!)
                        }catch (e : Exception){
                            // On failure the press is undone so that the button can be pressed
                            // again.
                            recording = false
                            val permission = ContextCompat.checkSelfPermission(requireContext(),
                                Manifest.permission.RECORD_AUDIO) === PackageManager.PERMISSION_GRANTED

                            if (!permission) {
                                // Request code 10 matches the one used in initSpeechRecognizer.
                                ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.RECORD_AUDIO), 10)
                            }else{
                                // Permission is granted here, but the recognizer still failed to
                                // start.
                                Toast.makeText(requireContext(), "You have to accept the microphone to do the oral exercises", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
            }
            true
        }

        MotionEvent.ACTION_UP -> {
            DebugLog.log(this, "FOLLOW - on touch listener - action up")

            // Reports the gesture as a click for accessibility services, since the touch listener
            // consumes the events.
            view.performClick()
            true
        }

        else -> false
    }

    private fun handleButtonClick(view: View) {
        // Skipping is left entirely to the host; no answer is submitted from here.
        listener?.onSkip()
    }

    private fun showExpression() {
        // The correct phrasing is filled into its view while the layout stays hidden.
        requireView().findViewById<ConstraintLayout>(ViewIds.targetExpressionLayout).visibility =
            View.INVISIBLE
        val textView = requireView().findViewById<TextView>(ViewIds.targetExpressionText)
        textView.text = expression.targetExpression
    }

    /**
     * Shows the source expression with one trailing parenthesized note removed. For "bonjour
     * (hello)" the first ")" is the last character, so "bonjour" is shown. For "a (x) b (y)" the
     * first ")" is not last, the second "(" is found and its ")" ends the string, so "a (x) b" is
     * shown. Up to three groups are checked; otherwise, or when there is no "(", the trimmed text
     * is shown unchanged.
     */
    private fun displayExpressionText() {

        val sourceExpressionString = expression.sourceExpression.trim()

        val sourceExpressionStringLength = sourceExpressionString.length

        val openIndexParenthesisFirstPart = sourceExpressionString.indexOf("(")
        if (openIndexParenthesisFirstPart == -1) {
            requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpressionString
            return
        }

        val closeIndexParenthesisFirstPart = sourceExpressionString.indexOf(")")
        if (closeIndexParenthesisFirstPart != -1) {
            if (closeIndexParenthesisFirstPart == sourceExpressionStringLength-1) {
                val expressionFirstPart =
                    sourceExpressionString.substring(openIndexParenthesisFirstPart, sourceExpressionStringLength)
                val expressionStringTmpWithoutSuffix = expressionFirstPart.replace("(", "").replace(")","")
                val expressionString = sourceExpressionString.substring(0, openIndexParenthesisFirstPart)
                requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = expressionString.trim()
                return
            }
        }

        val openIndexParenthesisSecondPart = sourceExpressionString.indexOf("(",openIndexParenthesisFirstPart+1)
        val closeIndexParenthesisSecondPart = sourceExpressionString.indexOf(")",openIndexParenthesisSecondPart+1)
        if (openIndexParenthesisSecondPart != -1) {
            // Only a group that closes at the very end of the string is removed; a group in the
            // middle is kept.
            if (closeIndexParenthesisSecondPart == sourceExpressionStringLength-1) {
                val expressionSecondPart =
                    sourceExpressionString.substring(openIndexParenthesisSecondPart, sourceExpressionStringLength)
                val expressionStringTmpWithoutSuffix = expressionSecondPart.replace("(", "").replace(")","")
                val expressionString = sourceExpressionString.substring(0, openIndexParenthesisSecondPart)
                requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = expressionString.trim()
                return
            }
        }

        val openIndexParenthesisThirdPart = sourceExpressionString.indexOf("(",openIndexParenthesisSecondPart+1)
        val closeIndexParenthesisThirdPart = sourceExpressionString.indexOf(")",openIndexParenthesisThirdPart+1)
        if (openIndexParenthesisThirdPart != -1) {
            if (closeIndexParenthesisThirdPart == sourceExpressionStringLength-1) {
                val expressionThirdPart =
                    sourceExpressionString.substring(openIndexParenthesisThirdPart, sourceExpressionStringLength)
                val expressionStringTmpWithoutSuffix = expressionThirdPart.replace("(", "").replace(")","")
                val expressionString = sourceExpressionString.substring(0, openIndexParenthesisThirdPart)
                requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = expressionString.trim()
                return
            }
        }

        requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text =
            sourceExpressionString
    }

    /**
     * Upper-cases only the first character of whatever displayExpressionText put in the view; an
     * empty text is left as it is.
     */
    private fun capitalizeFirstLetter() {
        val textView = requireView().findViewById<TextView>(ViewIds.sourceExpressionText)
        var expressionString = textView.text.toString()

        if (expressionString.isNotEmpty()) {
            val firstChar = expressionString[0]
            val upperFirstChar = firstChar.uppercase()
            val remainingChars = expressionString.substring(1)
            val capitalizedSentence = upperFirstChar + remainingChars

            textView.text = capitalizedSentence
        }
    }

    private fun startCountdown() {
        // Ticks every 100 ms; progress = remaining * 100 / 7000, so 3500 ms left shows 50.
        globalTimer = object : CountDownTimer(timeLimitMillis, 100) {
            override fun onTick(millisUntilFinished: Long) {
                val progressPercentage = ((millisUntilFinished * 100) / timeLimitMillis).toInt()
                // Safe calls, because a tick can arrive after the view is gone.
                view?.findViewById<ProgressBar>(ViewIds.timerProgressBar)?.progress = progressPercentage
            }

            override fun onFinish() {
                // Time running out submits an empty answer, which computeScore scores as 0.
                submitAnswer("")
            }
        }.also { it.start() }
        timerFinished = false
    }

    /**
     * Also called from onDestroy and on record press; it is a no-op when no timer exists.
     */
    private fun cancelTimer() {
        globalTimer?.cancel()
        globalTimer = null
        timerActive = false

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops timer ticks, releases the player and destroys the recognizer so that no callback
        // keeps using this fragment.
        cancelTimer()
        releaseMediaPlayer()
        speechRecognizer?.destroy()
        speechRecognizer = null
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        setupViews()
        // The recognizer is created after the views so that permission is requested once the
        // screen is shown.
        initSpeechRecognizer()

        if (isTimeLimited) {
            startTimerSession()
        }
        recording = false

    }

    private fun startTimerSession() {
        startCountdown()
        timerActive = true
    }

    /**
     * Returns 0–200. Both sides are lowercased, apostrophes become spaces and the text is
     * normalized. An exact match with any ";"-separated alternative gives 200. Otherwise the score
     * is the best fraction of an alternative's words that appear in the answer. For target "je
     * suis ici" and answer "je suis", 2 of 3 words match, 0.666 × 100 truncates to 66.
     */
    private fun computeScore(text: String): Int {
        val userAnswerLower = text.lowercase(Locale.ROOT).replace("'", " ")
        val userTmp = normalizeText(userAnswerLower)
        val userSentence = userTmp.trim()
        var score = 0.0f


        if (userSentence.isNotEmpty()) {
            // The answer words are compared as whole tokens, so word order and extra words don't
            // lower the score.
            val user = userSentence.split(" ")
            val corrlist = expression.targetExpressions.lowercase(Locale.ROOT).split(";")
            score = 0.0f

            if (corrlist.isNotEmpty())
                for (ex in corrlist) {
                    val corr = ex.lowercase(Locale.ROOT).replace("'", " ")

                    val corrNormalized = normalizeText(corr)

                    val correctSentence = corrNormalized.trim()
                    DebugLog.log(this, "FOLLOW - correct response clean: $correctSentence")
                    if (correctSentence == userSentence) {
                        score = 2.0f
                        break
                    }

                    // A word that appears twice in the target counts twice if it is present at all
                    // in the answer.
                    val correct = correctSentence.split(" ")
                    var numberOfCorrectWords = 0

                    for (corrWord in correct) {
                        DebugLog.log(this, "FOLLOW - correct word : $corrWord")
                        if (user.contains(corrWord))
                            numberOfCorrectWords++
                    }


                    DebugLog.log(this, "FOLLOW - number of matches : $numberOfCorrectWords")
                    val localScore = numberOfCorrectWords.toFloat() / correct.size
                    // A full word match ends the search at 100, even if a later alternative would
                    // match exactly.
                    if (localScore == 1.0f) {
                        score = 1.0f
                        break
                    }
                    if (localScore > score)
                        score = localScore
                }
        }
        // The float is scaled and truncated, never rounded.
        return (score * 100).toInt()
    }

    fun submitAnswer(userAnswer: String) {
        DebugLog.log(this, "FOLLOW - on recording finished - user answer : $userAnswer")
        // Later timer, error or result calls for the same session are dropped once an answer has
        // been delivered.
        if (resultDelivered) return
        resultDelivered = true
        // "..." marks a failed recognition and is scored 0 without comparison; it is still passed
        // on as the answer text.
        val userScore = if (userAnswer == "...") 0 else computeScore(userAnswer)
        listener?.onAnswer(userScore, userAnswer, skipRecognition)
    }

    /**
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Speech recognizer  Methods ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
     */

    private fun initSpeechRecognizer() {
        // The recognizer uses the language tag without the level suffix, and every language extra
        // is given that same tag.
        val languageLocaleStringWithoutLevel =
            LanguageHelper.stripLevelSuffix(languageCode)
        DebugLog.log(this,
            "FOLLOW - languageLocaleString " + LanguageHelper.getLocaleTag(languageCode) +
                " - languageLocaleStringWithoutLevel " + LanguageHelper.getLocaleTag(languageLocaleStringWithoutLevel)
        )


        // Any earlier recognizer is destroyed before a new one is made, so only one instance stays
        // bound to this listener.
        speechRecognizer?.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(requireContext())

        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra("calling_package", requireContext().packageName)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, LanguageHelper.getLocaleTag(languageLocaleStringWithoutLevel))
            putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, LanguageHelper.getLocaleTag(languageLocaleStringWithoutLevel))
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, LanguageHelper.getLocaleTag(languageLocaleStringWithoutLevel))
            putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, LanguageHelper.getLocaleTag(languageLocaleStringWithoutLevel))
            putExtra(RecognizerIntent.EXTRA_RESULTS, LanguageHelper.getLocaleTag(languageLocaleStringWithoutLevel))

        }

        // This fragment receives all recognition callbacks.
        speechRecognizer!!.setRecognitionListener(this)

        // Request microphone permission if not granted
        val permission = ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.RECORD_AUDIO) === PackageManager.PERMISSION_GRANTED

        // The result comes back to the activity; this fragment only asks.
        if (!permission) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.RECORD_AUDIO), 10)
        }
    }

    /**
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Notification Sound Methods ////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
     */
    private fun playSoundEffect(context: Context, soundName: String): Boolean {
        // Release any existing player
        releaseMediaPlayer()

        // Looks the sound up by name; a missing resource returns false without playing.
        val soundResourceId = LanguageHelper.findAudioResource(requireActivity(), soundName)

        if (soundResourceId == null) {
            return false
        }

        // Any exception from creating or starting the player is reported as false rather than
        // thrown.
        return try {
            // MediaPlayer.create returns null on failure, which the null-safe start below
            // tolerates and the result reports.
            mediaPlayer = MediaPlayer.create(context, soundResourceId)

            mediaPlayer?.start()
            mediaPlayer != null
        } catch (e: Exception) {
            false
        }
    }

    private fun playRecordStartSound() {
        playSoundEffect(requireContext(), "record_start")
    }

    /**
     * Stops, resets and releases the player, then drops it, so the next sound starts from a fresh
     * player.
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.let {
            it.stop()
            it.reset()
            it.release()
            mediaPlayer = null
        }
    }

    /**
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Lifecycle Methods /////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
     */

    override fun onAttach(context: Context) {
        // The host must implement OnRecoFragmentInteraction; any other host fails at once with a
        // RuntimeException.
        super.onAttach(context)
        if (context is OnRecoFragmentInteraction) listener = context
        else throw RuntimeException("$context must implement OnRecoFragmentInteraction")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The flag defaults to false when no arguments were passed.
            isTimeLimited = it.getBoolean("isTimeLimited")
        }

        // Get data from settings
        languagePair =
            getSettings(requireActivity()).languagePair
        // hintsEnabled and languagePair are stored here; languagePair only feeds the crash log
        // messages.
        hintsEnabled =
            getSettings(requireActivity()).hintsEnabled
        expression =
            getSettings(requireActivity()).expression
        // The recognizer language comes from the expression's target language, not from
        // languagePair.
        languageCode = expression.targetLanguage
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout must hold every ViewIds view that setupViews and setupListeners look up,
        // since those lookups expect them to exist.
        val view = inflater.inflate(R.layout.fragment_reco, container, false)
        return view
    }

    /*
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Interfaces ////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    */
    interface OnRecoFragmentInteraction {
        /**
         * Called when the skip button is tapped.
         */
        fun onSkip()
        /**
         * score is 0–200 from computeScore, or 0 for a failed or skipped recognition.
         */
        fun onAnswer(score: Int, result: String ,skipRecognition: Boolean)
    }
    override fun onBeginningOfSpeech() {
        DebugLog.log(this,"on beginning of speech")
    }

    override fun onBufferReceived(buffer: ByteArray?) {
        DebugLog.log(this,"on buffer received")
    }

    override fun onEndOfSpeech() {
        DebugLog.log(this,"on end of speech")
    }

    /**
     * Every error ends the attempt with "..." (score 0). With a host attached, it must be an
     * Activity_Lesson, because the cast fails otherwise.
     */
    override fun onError(error: Int) {
        DebugLog.log(this,"FOLLOW - reco - on Error: $error")

        // A null listener means the fragment was already destroyed; the crash log records the
        // language and timer state for diagnosis.
        if(listener == null){
            FirebaseCrashlytics.getInstance().log(
                "Exception Details. - language source: " + languagePair.sourceLanguage +
                " - language target: " + languagePair.courseName + " - is global timer initialized : " + timerActive + " ")
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("On error speech - listener is null"))
            submitAnswer("...")
        }else{

            (listener as Activity_Lesson).onSpeechError()
            submitAnswer("...")
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        DebugLog.log(this,"on event : $eventType")
    }

    override fun onPartialResults(partialResults: Bundle?) {
        DebugLog.log(this,"on partial results: $partialResults")
    }

    override fun onReadyForSpeech(params: Bundle?) {
        // Each new listening session re-arms submitAnswer so it can deliver one answer for this
        // attempt.
        resultDelivered = false
        if (listener == null) {
            FirebaseCrashlytics.getInstance().log(
                "Exception Details. - language source: " + languagePair.sourceLanguage +
                    " - language target: " + languagePair.courseName + " - is global timer initialized : " + timerActive + " "
            )
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("On ready for speech listener is null"))
            submitAnswer("...")
        } else {
            (listener as Activity_Lesson).showRecordingPopup(expression) {
                speechRecognizer!!.stopListening()
            }
        }
    }

    override fun onResults(results: Bundle?) {
        // Only the first, highest-ranked match is scored; other hypotheses are ignored.
        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

        // A missing result list is handled like an error and scored 0.
        if(matches == null){
            submitAnswer("...")
        }else {
            DebugLog.log(this, "FOLLOW - on results : ${matches[0]}")
            submitAnswer(matches[0])
        }
    }

    override fun onRmsChanged(rmsdB: Float) {
         // Called often while audio is captured, so this log is frequent.
         DebugLog.log(this, "on rsm changed : $rmsdB")
    }

}
