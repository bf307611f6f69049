package app.lesson2

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import app.adapters.WordListAdapter
import app.adapters.WordsAdapter
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.jalranix.app_fr.R
import kotlinx.android.synthetic.main.fragment_response.*
import java.io.File
import java.util.Locale

/**
 * Shows feedback after the user answers one exercise. onCreate reads the answer details from the
 * arguments and onCreateView loads the session, expression and sound settings. onViewCreated then
 * fills the question, correct-answer and user-answer views, reveals the right or wrong panel and
 * plays the feedback sound. When the lesson is in its animation step, that sound can chain into
 * the expression's own audio. The continue button hands control back to the host through
 * ResponseListener.
 */
class ResponseFragment : Fragment() {

    /**
     * The host activity must implement this, or onAttach throws. The continue button passes the
     * stored isError flag and always passes false for the second argument.
     */
    interface ResponseListener {
        fun onResponseAction(isError: Boolean, isReturningToDifferentActivity: Boolean)
    }

    /**
     * A parenthesized remark is shown only when this is true and the course level is "beginner";
     * onCreate assigns it from the arguments.
     */
    private var doShowRemark = false
    private var isError = false
    /**
     * Read from settings in onCreateView. When false, playSound drops sounds only while
     * currentMode is "animation", so a replay the user asks for still plays.
     */
    private var isSoundEnabled = true
    private var isTutorialEnabled = false
    /**
     * Chooses which audio source is tried first, bundled resource or downloaded file; the other
     * source is the fallback when the first returns false.
     */
    private var preferResourceAudio = true
    private lateinit var expression: Expression
    private var session = Language()

    private var questionMode = ""
    /**
     * Selects which answer card is shown and how the user's answer is rendered: "click",
     * "written_missing", "written_all" or "oral".
     */
    private var answerMode = ""
    private var lessonType = ""
    private var userResponse = ""
    private var streakType = ""
    /**
     * Set to "animation" for the first feedback sound and to "expression" for expression audio.
     * The completion listeners chain expression audio only from "animation", so the chain stops
     * after one step.
     */
    private var currentMode = ""
    private var level = ""
    /**
     * Selects which side of the expression goes in the question and answer views. Any value other
     * than "source_first" or "target_first" leaves those texts unset.
     */
    private var sourceOrder = "source_first"

    private var listener : ResponseListener? = null

    private lateinit var appearAnimation: Animation

    private lateinit var chosenWordsAdapter: WordsAdapter

    private lateinit var inputWordsAdapter: WordListAdapter

    /**
     * Holds at most one player. playSound releases the previous one before any new playback
     * starts.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Fills the question text, shows only the panel that matches isError, then starts the reveal
     * animation.
     */
    private fun updateExpressionView() {
        when (sourceOrder) {
            "source_first" -> {
                // This reassigns the expression's targetExpression in place, so any later reads of
                // it see the punctuated text.
                if (session.courseName == "spanish_int") {
                    expression.targetExpression = LanguageHelper.addInvertedPunctuation(expression.targetExpression)
                }
                questionText.text = expression.targetExpression
            }
            "target_first" -> {
                // Only show source text for target_first mode
                val sourceText = LanguageHelper.stripParentheses(expression.sourceExpression)
                questionText.text = sourceText
            }
        }

        // Show/hide containers based on error state
        rightAnswerLayout.visibility = if (!isError) View.VISIBLE else View.GONE
        wrongAnswerLayout.visibility = if (isError) View.VISIBLE else View.GONE
        // animateAppear hides the panel made visible just above and shows it again after a delay,
        // so the panel appears through the animation.
        animateAppear()
    }

    /**
     * In "source_first" the answer comes from the source expression, with any trailing remark
     * split off. In "target_first" the target text goes unchanged into all four answer views and
     * the remark is hidden.
     */
    private fun updateTextViews() {
        when (sourceOrder) {
            "source_first" -> {
                setupExpressionText()
            }
            "target_first" -> {
                // Set target text in all four TextViews
                answerText.text = expression.targetExpression
                writtenAllAnswerText.text = expression.targetExpression
                oralAnswerText.text = expression.targetExpression
                writtenMissingAnswerText.text = expression.targetExpression

                // Hide source remark for target_first mode
                remarkLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Renders the user's own answer for the current answerMode. For written_all and oral only the
     * first character is uppercased, so "bonjour tout" becomes "Bonjour tout". Any other mode
     * renders nothing.
     */
    private fun showAnswerText() {
        when (answerMode) {
            "click" -> {
                setupWordChooser()
            }
            "written_missing" -> {
                setupInputWords()
            }
            "written_all" -> {
                writtenAllResponseText.apply {
                    text = userResponse.replaceFirstChar { it.uppercase() }
                }
            }
            "oral" -> {
                oralResponseText.apply {
                    text = userResponse.replaceFirstChar { it.uppercase() }
                }
            }
        }
    }

    /**
     * Answer texts are filled before the question and panel reveal, and the user's answer after
     * that. updateCardVisibility runs last, so it decides the final state of the three answer
     * cards.
     */
    private fun setupViews() {
        updateTextViews()
        updateExpressionView()
        showAnswerText()
        if (lessonType == "certif_audio") {
            // The safe call skips the change when the view is not present in the layout.
            audioHintText?.visibility = View.INVISIBLE
        }
        updateCardVisibility()
    }


    /**
     * Plays one sound and stops any earlier one first. The boolean results of the two helpers
     * drive the fallback: if the preferred source fails, the other is tried with the same name.
     */
    private fun playSound(context: Context, soundName: String) {
        releasePlayer() // Safely release any playing media
        // Example: with sound off, the opening feedback sound is suppressed, but tapping replay
        // sets "expression" mode and still plays the audio.
        if (!isSoundEnabled && currentMode == "animation") return

        // Play the wrong answer sound if it's an error
        if (isSoundEnabled && isError && soundName == "test_wrong_answer") {
            val wrongAnswerResId = LanguageHelper.findAudioResource(requireActivity(), "test_wrong_answer")
            if (wrongAnswerResId != null) {
                try {
                    mediaPlayer = MediaPlayer.create(context, wrongAnswerResId)
                    mediaPlayer?.start()
                } catch (e: Exception) {
                    // Handle exception silently
                }
            }
        }
        // Handle preferences for main sound
        else if (preferResourceAudio) {
            if (!playResourceSound(context, soundName)) {
                playAudioFile(context, soundName)
            }
        } else {
            if (!playAudioFile(context, soundName)) {
                playResourceSound(context, soundName)
            }
        }
    }

    // Plays an audio file from the app's private sounds directory
    private fun playAudioFile(context: Context, fileName: String): Boolean {
        val folder = context.getDir("sounds", Context.MODE_PRIVATE)
        val fileObj = File(folder, "$fileName.mp3")
        if (fileObj.exists()) {
            val soundUri = Uri.fromFile(fileObj)

            try {
                mediaPlayer = MediaPlayer.create(context, soundUri)

                // Set the completion listener to play expression after the initial sound
                mediaPlayer?.setOnCompletionListener {
                    // The null check skips the chain once the player field has been cleared.
                    // playExpressionSound switches the mode to "expression", so only one follow-up
                    // sound plays.
                    if (currentMode == "animation" && mediaPlayer != null) {
                        playExpressionSound()
                    }
                }

                mediaPlayer?.start()
                // A null player here reports false, so playSound tries the other source.
                return mediaPlayer != null
            } catch (e: Exception) {
                // Handle exception silently
                return false
            }
        }
        else {
            return false
        }
    }

    // Plays a sound bundled in the app resources
    private fun playResourceSound(context: Context, resourceName: String): Boolean {
        // Looks up a bundled sound by name. A null id means no such resource, and the method
        // reports false so the file fallback can run.
        val resourceId = LanguageHelper.findAudioResource(requireActivity(), resourceName)
        if (resourceId != null) {
            try {
                mediaPlayer = MediaPlayer.create(context, resourceId)

                // Set the completion listener to play expression after the initial sound
                mediaPlayer?.setOnCompletionListener {
                    if (currentMode == "animation" && mediaPlayer != null) {
                        playExpressionSound()
                    }
                }

                mediaPlayer?.start()
                return mediaPlayer != null
            } catch (e: Exception) {
                // Handle exception silently
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Stops, resets and releases the player, then clears the field so later calls and completion
     * callbacks see no player. Calling it again with no player does nothing.
     */
    private fun releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * On a wrong answer the chips show the user's words; otherwise they show the target
     * expression. Words are split on single spaces, so "je suis là" gives three chips. Double
     * spaces give an empty chip, and an empty response gives one empty chip.
     */
    private fun setupWordChooser() {
        val words = if (isError) {
            ArrayList<String>(userResponse.trim().split(" "))
        } else {
            ArrayList<String>(expression.targetExpression.trim().split(" "))
        }
        DebugLog.log(this, "FOLLOW - array size " + words.size + " - user response length " + userResponse.length)

        chosenWordsAdapter = WordsAdapter(
            requireActivity(),
            words,
            false,
            true
        )

        val layoutManager: FlexboxLayoutManager =
            FlexboxLayoutManager(requireActivity())
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER

        // The listener is required by the adapter API but ignores taps, since this screen only
        // displays the words.
        chosenWordsAdapter.setClickListener(object : WordsAdapter.WordClickListener {
            override fun onWordClick(position: Int) {
                // Do something with a click if needed
            }
        })

        chosenWordsRecycler.setLayoutManager(layoutManager)
        chosenWordsRecycler.setAdapter(chosenWordsAdapter)
    }
    private fun setupClickListeners() {
        // Reports the result to the host first and then stops any playback still running.
        continueButton.setOnClickListener {
            listener?.onResponseAction(isError, false)
            releasePlayer()
        }

        replayLayout.setOnClickListener {
            playExpressionSound()
        }

        // Replays the expression and blinks the audio icon in whichever panel, right or wrong, is
        // showing.
        audioButton.setOnClickListener {
            playExpressionSound()
            val blinkAnim = AnimationUtils.loadAnimation(activity, R.anim.blink)
            if (isError) {
                wrongAudioIcon.startAnimation(blinkAnim)
            } else {
                rightAudioIcon.startAnimation(blinkAnim)
            }
        }
    }

    /**
     * Builds one "word" tag per user word, so the two lists passed to the adapter always have the
     * same length. isError lets the adapter style the words by result.
     */
    private fun setupInputWords() {
        val wordArray = userResponse.trim().split(" ")
        val userResponseWordsList = ArrayList<String>(wordArray)
        val actionList = ArrayList<String>()
        for (i in userResponseWordsList.indices) {
            actionList.add("word")
        }
        inputWordsAdapter = WordListAdapter(
            requireActivity(),
            userResponseWordsList,
            actionList,
            isError
        )

        val layoutManager = FlexboxLayoutManager(requireActivity())
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START

        inputWordsRecycler.setLayoutManager(layoutManager)
        inputWordsRecycler.setAdapter(inputWordsAdapter)
    }

    /**
     * Splits a trailing parenthesized remark off the source expression. Up to three "(" positions
     * are tried, and the group that starts at the matched "(" must end exactly at the last
     * character. Everything before that "(" becomes the answer.
     */
    private fun setupExpressionText() {
        val sentence = expression.sourceExpression.trim()
        val length = sentence.length
        val firstParenthesis = sentence.indexOf("(")

        if (firstParenthesis == -1) {
            // No parentheses found, just show original sentence without remark
            remarkLayout.visibility = View.INVISIBLE
            answerText.text = LanguageHelper.normalizeCase(sentence)
            writtenAllAnswerText.text = LanguageHelper.normalizeCase(sentence)
            oralAnswerText.text = LanguageHelper.normalizeCase(sentence)
            writtenMissingAnswerText.text = LanguageHelper.normalizeCase(sentence)
            return
        }

        // Check if parentheses appears after the main expression
        val lastParenthesisStart = sentence.indexOf(")")
        // Case 1 checks only the first ")". Example: "the cat (informal)" has ")" at index 17 with
        // length 18, so the answer is "the cat" and the remark is "Informal".
        if (lastParenthesisStart != -1 && lastParenthesisStart == length - 1) {
            // Case 1: "blablabla ( blablabla )"
            val r = sentence.substring(firstParenthesis, length)
                .replace("(", "")
                .replace(")", "")
            val s1 = sentence.substring(0, firstParenthesis)
            val cleanedS1 = s1.trim()

            answerText.text = LanguageHelper.normalizeCase(cleanedS1)
            writtenAllAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            oralAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            writtenMissingAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            // INVISIBLE rather than GONE keeps the remark's space in the layout.
            remarkLayout.visibility = if (level == "beginner" && doShowRemark) View.VISIBLE else View.INVISIBLE
            remarkText.text = r.trim().capitalize(Locale.ROOT)
            return
        }

        // Check if there's another parenthesis after the first one
        val secondFirstParenthesis = sentence.indexOf("(", firstParenthesis + 1)
        val secondLastParenthesisStart = sentence.indexOf(")", secondFirstParenthesis + 1)

        // Example: "go (v) home (slang)" fails case 1 because its first ")" is at index 5. Here it
        // matches, giving the answer "go (v) home" and the remark "Slang"; earlier groups stay in
        // the answer.
        if (secondFirstParenthesis != -1 && secondLastParenthesisStart == length - 1) {
            // Case 2: "blablabla (blablabla) blablabla ( blablabla )"
            val r = sentence.substring(secondFirstParenthesis, length)
                .replace("(", "")
                .replace(")", "")
            val s1 = sentence.substring(0, secondFirstParenthesis)
            val cleanedS1 = s1.trim()

            answerText.text = LanguageHelper.normalizeCase(cleanedS1)
            writtenAllAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            oralAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            writtenMissingAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            remarkLayout.visibility = if (level == "beginner" && doShowRemark) View.VISIBLE else View.INVISIBLE
            remarkText.text = r.trim().capitalize(Locale.ROOT)
            return
        }

        // Check for a parenthesis after the second one
        val thirdFirstParenthesis = sentence.indexOf("(", secondFirstParenthesis + 1)
        val thirdLastParenthesisStart = sentence.indexOf(")", thirdFirstParenthesis + 1)

        if (thirdFirstParenthesis != -1 && thirdLastParenthesisStart == length - 1) {
            // Case 3: "blablabla (blablabla) blablabla (blablabla) blablabla (blablabla)"
            val r = sentence.substring(thirdFirstParenthesis, length)
                .replace("(", "")
                .replace(")", "")
            val s1 = sentence.substring(0, thirdFirstParenthesis)
            val cleanedS1 = s1.trim()

            answerText.text = LanguageHelper.normalizeCase(cleanedS1)
            writtenAllAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            oralAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            writtenMissingAnswerText.text = LanguageHelper.normalizeCase(cleanedS1)
            remarkLayout.visibility = if (level == "beginner" && doShowRemark) View.VISIBLE else View.INVISIBLE
            remarkText.text = r.trim().capitalize(Locale.ROOT)
            return
        }

        // If none of the patterns match, show original sentence without remark
        remarkLayout.visibility = View.INVISIBLE
        answerText.text = LanguageHelper.normalizeCase(sentence)
        writtenAllAnswerText.text = LanguageHelper.normalizeCase(sentence)
        oralAnswerText.text = LanguageHelper.normalizeCase(sentence)
        writtenMissingAnswerText.text = LanguageHelper.normalizeCase(sentence)
    }

    /**
     * Each of the three typed or spoken modes shows exactly its own card. "click" and any other
     * value hide all three, leaving only the word-chip list.
     */
    private fun updateCardVisibility() {
        when (answerMode) {
            "written_all" -> {
                writtenAllLayout.visibility = View.VISIBLE
                oralLayout.visibility = View.GONE
                writtenMissingLayout.visibility = View.GONE
            }
            "written_missing" -> {
                writtenAllLayout.visibility = View.GONE
                oralLayout.visibility = View.GONE
                writtenMissingLayout.visibility = View.VISIBLE
            }
            "oral" -> {
                writtenAllLayout.visibility = View.GONE
                oralLayout.visibility = View.VISIBLE
                writtenMissingLayout.visibility = View.GONE
            }
            else -> {
                // Hide all card views
                writtenAllLayout.visibility = View.GONE
                oralLayout.visibility = View.GONE
                writtenMissingLayout.visibility = View.GONE
            }
        }
    }

    /**
     * The mode is set before playing so the completion listener will chain the expression audio.
     * The sound name depends on isError.
     */
    private fun playInitialSound() {
        currentMode = "animation"
        val soundName = if (isError) "test_wrong_answer" else "right_answer_very_short"

        playSound(requireActivity(), soundName)
    }

    /**
     * The layout is hidden and then revealed 100 ms later with the appear_up animation. The safe
     * calls in the delayed block let it do nothing if the view is no longer available by then.
     */
    private fun animateAppear() {
        appearAnimation = AnimationUtils.loadAnimation(context, R.anim.appear_up)
        if (isError) {
            wrongAnswerLayout.visibility = View.INVISIBLE
            Handler().postDelayed({
                wrongAnswerLayout?.startAnimation(appearAnimation)
                wrongAnswerLayout?.visibility = View.VISIBLE
            }, 100)
        } else {
            rightAnswerLayout.visibility = View.INVISIBLE
            Handler().postDelayed({
                rightAnswerLayout?.startAnimation(appearAnimation)
                rightAnswerLayout?.visibility = View.VISIBLE
            }, 100)
        }
    }

    // Plays the expression's audio
    private fun playExpressionSound() {
        currentMode = "expression"
        val soundName = expression.audioFileName
        playSound(requireActivity(), soundName)
    }

    /**
     * The expression must be loaded here before onViewCreated uses the lateinit field. The level
     * comes from the session's course name and controls whether remarks can be shown.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        session = getSettings(requireActivity()).session
        expression = getSettings(requireActivity()).expression
        preferResourceAudio = getSettings(requireActivity()).isPreferResourceAudio
        isSoundEnabled = getSettings(requireActivity()).isSoundEnabled
        isTutorialEnabled = getSettings(requireActivity()).isTutorialEnabled
        level = LanguageHelper.getLevelFromCode(session.courseName)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_response, container, false)
    }

    /**
     * Drops the host reference and frees the media player, so no sound continues after the
     * fragment leaves its activity.
     */
    override fun onDetach() {
        super.onDetach()
        // Clean up resources
        listener = null
        releasePlayer()
    }

    /**
     * Click listeners are attached, the views are filled, and only then does the opening feedback
     * sound play.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        setupViews()
        playInitialSound()
    }

    /**
     * Fails fast when the host cannot receive onResponseAction.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ResponseListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Missing string arguments default to "", which matches no mode branch. Without arguments,
     * every field keeps its initial value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            isError = requireArguments().getBoolean("isError")
            userResponse = requireArguments().getString("userResponse", "")
            questionMode = requireArguments().getString("questionMode", "")
            answerMode = requireArguments().getString("answerMode", "")
            lessonType = requireArguments().getString("lessonType", "")
            streakType = requireArguments().getString("streakType", "")
            doShowRemark = requireArguments().getBoolean("doShowRemark")
            doShowRemark = false
        }
    }

    companion object {
        /**
         * The bundle keys written here must match the keys onCreate reads.
         */
        fun newInstance(
            isError: Boolean, userResponse: String, questionMode: String,
            answerMode: String, lessonType: String, streakType: String,
            doShowRemark: Boolean
        ): ResponseFragment {
            val fragment = ResponseFragment()
            val args = Bundle()
            args.putBoolean("isError", isError)
            args.putString("userResponse", userResponse)
            args.putString("questionMode", questionMode)
            args.putString("answerMode", answerMode)
            args.putString("lessonType", lessonType)
            args.putString("streakType", streakType)
            args.putBoolean("doShowRemark", doShowRemark)
            fragment.arguments = args
            return fragment
        }
    }

}
