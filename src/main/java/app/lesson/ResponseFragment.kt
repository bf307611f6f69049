/*
 * Shows the feedback screen after a lesson answer: a right/wrong title, the expression text, the
 * learner's words and a feedback sound. Arguments are read in onCreate and settings in
 * onCreateView. onViewCreated then wires the continue button, fills the views and plays the sound.
 * The continue button reports the result to the host activity through ResponseListener and stops
 * the sound. The host must implement that interface, or onAttach throws. The single MediaPlayer is
 * released before each new sound, on continue and on detach.
 */
package app.lesson

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.adapters.WordsAdapter
import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.LanguageHelper
import app.progress.getSettings
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.jalranix.app_fr.R
import java.io.File

class ResponseFragment : Fragment() {

    /**
     * Implemented by the host activity; the continue button here always reports isSkipped as
     * false.
     */
    interface ResponseListener {
        fun onAnswerConfirmed(isError: Boolean, isSkipped: Boolean)
    }

    class WordClickHandler : WordsAdapter.WordClickListener {
        override fun onWordClick(position: Int) {
        }
    }

    private var listener: ResponseListener? = null
    /**
     * Holds at most one player at a time; every sound path goes through playFeedbackSound, which
     * releases the previous player first.
     */
    private var player: MediaPlayer? = null

    /**
     * These defaults are overwritten in onCreate from the fragment arguments, where missing
     * strings become empty.
     */
    private var isError = false
    private var userResponse = ""
    private var questionMode = ""
    private var lessonType = ""
    private var streakType = ""
    private var useRawSounds = true
    private var soundsEnabled = true

    private var settings = Language()

    private lateinit var chosenWordsAdapter: WordsAdapter
    private lateinit var expression: Expression

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Settings are reloaded each time the view is created, so a recreated view picks up
        // changed sound preferences.
        settings = getSettings(requireActivity()).currentLanguage
        expression = getSettings(requireActivity()).getExpression()
        useRawSounds = getSettings(requireActivity()).getUseRawSounds()
        soundsEnabled = getSettings(requireActivity()).getSoundsEnabled()

        return inflater.inflate(R.layout.fragment_response_kids2, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These steps use requireView, which only works once the view exists, so they run here
        // rather than in onCreateView.
        setupButtons()

        showResultText()

        if (isError)
            playWrongAnswerSound()
        else
            playRightAnswerSound()

    }

    /**
     * Clearing the listener and player here means no callback or sound outlives the host activity.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        releasePlayer()
    }

    /**
     * When sounds are disabled nothing plays. In the error branch resourceName is ignored and only
     * the bundled wrong-answer resource is tried, with no file fallback.
     */
    private fun playFeedbackSound(context: Context, resourceName: String) {
        releasePlayer()

        // A wrong answer plays the bundled sound; otherwise the preferred source is tried first
        if (soundsEnabled && isError) {
            val resourceId = LanguageHelper.findAudioResource(requireActivity(), "test_wrong_answer")
            resourceId?.let {
                try {
                    player = MediaPlayer.create(context, resourceId)
                    player?.start()
                } catch (_: Exception) {
                }
            }
        } else if (soundsEnabled) {
            // For example, with useRawSounds true and no bundled test_right_answer resource, the
            // fallback is test_right_answer.mp3 in the private sounds directory.
            if (useRawSounds) {
                if (!playSoundResource(context, resourceName)) {
                    playSoundFile(context, resourceName)
                }
            } else {
                if (!playSoundFile(context, resourceName)) {
                    playSoundResource(context, resourceName)
                }
            }
        }
    }

    private fun playSoundFile(context: Context, resourceName: String): Boolean {
        // getDir returns, creating if needed, a private app directory whose name Android prefixes
        // with "app_".
        val soundsDir = context.getDir("sounds", Context.MODE_PRIVATE)
        val soundFile = File(soundsDir, "$resourceName.mp3")

        // A missing file returns false without touching player, letting the caller try the other
        // source.
        if (soundFile.exists()) {
            val soundUri = Uri.fromFile(soundFile)
            return try {
                player = MediaPlayer.create(context, soundUri)
                player?.start()
                // MediaPlayer.create returns null when the source can't be prepared, so success is
                // judged by a non-null player.
                player != null
            } catch (e: Exception) {
                false
            }
        }
        return false
    }

    private fun playSoundResource(context: Context, resourceName: String): Boolean {
        // A null id means no matching bundled audio, which falls through to false.
        val resourceId =LanguageHelper.findAudioResource(requireActivity(), resourceName)
        resourceId?.let {
            try {
                player = MediaPlayer.create(context, resourceId)
                player?.start()
                return player != null
            } catch (_: Exception) {
                return false
            }
        }
        return false
    }

    private fun playRightAnswerSound() {
        playFeedbackSound(requireActivity(), "test_right_answer")
    }

    private fun playWrongAnswerSound() {
        playFeedbackSound(requireActivity(), "test_wrong_answer")
    }

    /**
     * The player is nulled after release, so repeated calls, as from onDetach after continue, do
     * nothing.
     */
    private fun releasePlayer() {
        player?.let {
            it.stop()
            it.reset()
            it.release()
            player = null
        }
    }

    private fun setupButtons() {
        val button = requireView().findViewById<Button>(ViewIds.continueButton)
        button.setOnClickListener { view -> onContinueClicked(this, view) }
    }

    private fun onContinueClicked(fragment: ResponseFragment, view: View?) {
        // The listener is notified before the sound is stopped.
        fragment.listener?.onAnswerConfirmed(fragment.isError, false)

        fragment.releasePlayer()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to any context that doesn't implement ResponseListener fails immediately.
        if (context !is ResponseListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        listener = context
    }

    companion object ResponseFragmentFactory {
        /**
         * The argument keys written here must match the ones read back in onCreate.
         */
        fun newInstance(
            isError: Boolean,
            userResponse: String,
            questionMode: String,
            lessonType: String,
            streakType: String
        ): ResponseFragment {
            val fragment = ResponseFragment()
            val args = Bundle()
            args.putBoolean("isError", isError)
            args.putString("userResponse", userResponse)
            args.putString("questionMode", questionMode)
            args.putString("lessonType", lessonType)
            args.putString("streakType", streakType)
            fragment.arguments = args
            return fragment
        }
    }

    private fun showResultText() {

        refreshExpression()

        setupChosenWords()

        if (isError)
            requireView().findViewById<TextView>(ViewIds.resultTitle).setText("Mauvaise réponse")
        else
            requireView().findViewById<TextView>(ViewIds.resultTitle).setText("Bonne réponse")

    }

    private var sourceOrder = "source_first"

    private fun refreshExpression() {
        showExpression()
    }

    /**
     * onCreate runs before onCreateView and onViewCreated, so isError is set before the title and
     * sound are chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        args?.let {
            isError = it.getBoolean("isError")
            userResponse = it.getString("userResponse") ?: ""
            questionMode = it.getString("questionMode") ?: ""
            lessonType = it.getString("lessonType") ?: ""
            streakType = it.getString("streakType") ?: ""
        }
    }

    private fun setupChosenWords() {
        // Splitting on a single space gives one entry per word: "je suis" becomes ["je", "suis"].
        // An empty response yields one empty entry, and double spaces yield empty entries.
        val responseWords = userResponse.split(" ")
        val selectedWords: ArrayList<String> = ArrayList(responseWords)
        chosenWordsAdapter = WordsAdapter(requireActivity(), selectedWords, true, true)
        val layoutManager = FlexboxLayoutManager(requireActivity())
        layoutManager.setFlexDirection(FlexDirection.ROW)
        layoutManager.setJustifyContent(JustifyContent.CENTER)
        chosenWordsAdapter.setClickListener(WordClickHandler())

        val chosenList: RecyclerView = requireView().findViewById<RecyclerView>(ViewIds.chosenWordsList)
        chosenList.setLayoutManager(layoutManager)
        chosenList.setAdapter(chosenWordsAdapter)
    }

    /**
     * Drops a trailing parenthetical remark, checking up to three "(" positions for a ")" at the
     * very end. Example: "tu (fam.) (oral)" has its first ")" at 8, not at 15, the last index. The
     * second "(" is at 10 and its ")" at 15 is last, so "tu (fam.)" is shown.
     */
    private fun showExpression() {
        val expressionFr = expression.sourceExpression.trim()

        val length = expressionFr.length
        var start = expressionFr.indexOf("(", 0)
        if (start == -1) {
            requireView().findViewById<TextView>(ViewIds.expressionText).setText(expressionFr)
            return
        }
        val end = expressionFr.indexOf(")", 0)
        // Only the first ")" in the text is compared with the last index; "bonjour (formal)" has
        // it at 15 of length 16, giving "bonjour".
        if (end != -1 && end == length - 1) {
            val textBeforeRemark = expressionFr.substring(0, start)
            requireView().findViewById<TextView>(ViewIds.expressionText).setText(textBeforeRemark.trim())
            return
        }

        start = expressionFr.indexOf("(", start + 1)
        val end2 = expressionFr.indexOf(")", start + 1)
        if (start != -1 && end2 == length - 1) {
            val textBeforeRemark = expressionFr.substring(0, start)
            requireView().findViewById<TextView>(ViewIds.expressionText).setText(textBeforeRemark.trim())
            return
        }

        start = expressionFr.indexOf("(", start + 1)
        val end3 = expressionFr.indexOf(")", start + 1)
        if (start != -1 && end3 == length - 1) {
            val textBeforeRemark = expressionFr.substring(0, start)
            requireView().findViewById<TextView>(ViewIds.expressionText).setText(textBeforeRemark.trim())
            return
        }
        // Reached when no checked "(" has a ")" at the end, so the full trimmed text is shown.
        requireView().findViewById<TextView>(ViewIds.expressionText).setText(expressionFr)
    }
}
