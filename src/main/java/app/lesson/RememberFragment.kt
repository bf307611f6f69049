/*
 * Shows one expression taken from settings, with its target text and its source text minus a
 * trailing parenthesized part, and plays its audio once the view exists and again on each press of
 * the play button. isPremium, read in onCreateView before setupView runs, decides whether a
 * bundled audio resource or an mp3 in the app's private sounds folder is tried first, with the
 * other as fallback. A single MediaPlayer field is stopped and released before every new sound and
 * when the fragment detaches. The next button tells the host through SkipListener.onSkip.
 */
package app.lesson

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.io.File

class RememberFragment : Fragment() {

    /**
     * Loaded in onCreate from the settings purchaseInfo value; setupView reads it, so onCreate
     * must run first.
     */
    private lateinit var expression: Expression
    private var player: MediaPlayer? = null
    private var listener: SkipListener? = null
    private var currentLanguage: Language? = null
    /**
     * Set from isPremium in onCreateView; playSound reads it to choose which source to try first.
     */
    private var useBundledSound = true

    fun setupView() {
        val targetExpressionView = requireView().findViewById<TextView>(ViewIds.targetExpressionText)
        targetExpressionView.text = expression.targetExpression
        // The source text is written separately because a trailing parenthesized part may need to
        // be removed.
        showExpression()
        val playButton = requireView().findViewById<Button>(ViewIds.playButton)
        playButton.setOnClickListener {
            // Each press blinks the flower image and replays the expression from the start.
            val animation = AnimationUtils.loadAnimation(activity, R.anim.blink)
            val flowerImageView = requireView().findViewById<ImageView>(ViewIds.flowerImage)
            flowerImageView.startAnimation(animation)
            playExpression()
        }
        val buttonNext = requireView().findViewById<Button>(ViewIds.nextButton)
        buttonNext.setOnClickListener { listener?.onSkip() }
        // Plays the expression once automatically when the view is set up.
        playExpression()
    }

    /**
     * Removes a trailing parenthesized part from the trimmed source text by checking up to three
     * opening parentheses in turn, cutting at the first one whose closing parenthesis is the last
     * character. Example: "merci (mer-see)" shows "merci", and "a (x) b (y)" fails the first
     * check, because its first ")" is not last, then shows "a (x) b".
     */
    private fun showExpression() {
        var sourceExpression = expression.sourceExpression.trim()
        val length = sourceExpression.length
        val firstLeftParenthesisIndex = sourceExpression.indexOf("(")
        // With no parenthesis at all, the trimmed text is shown as it is.
        if (firstLeftParenthesisIndex == -1) {
            requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpression
            return
        }
        val firstRightParenthesisIndex = sourceExpression.indexOf(")")
        if (firstRightParenthesisIndex != -1 && firstRightParenthesisIndex == length - 1) {
            var pronunciation = sourceExpression.substring(firstLeftParenthesisIndex, length)
            pronunciation = pronunciation.replace("(", "")
            pronunciation = pronunciation.replace(")", "")
            sourceExpression = sourceExpression.substring(0, firstLeftParenthesisIndex)
            sourceExpression = sourceExpression.trim()
            requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpression
            return
        }
        // The second and third attempts search after the previous "(" for text with several
        // bracketed parts.
        val secondLeftParenthesisIndex = sourceExpression.indexOf("(", firstLeftParenthesisIndex + 1)
        val secondRightParenthesisIndex = sourceExpression.indexOf(")", secondLeftParenthesisIndex + 1)
        if (secondLeftParenthesisIndex != -1 && secondRightParenthesisIndex == length - 1) {
            var pronunciation = sourceExpression.substring(secondLeftParenthesisIndex, length)
            pronunciation = pronunciation.replace("(", "")
            pronunciation = pronunciation.replace(")", "")
            sourceExpression = sourceExpression.substring(0, secondLeftParenthesisIndex)
            sourceExpression = sourceExpression.trim()
            requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpression
            return
        }
        val thirdLeftParenthesisIndex = sourceExpression.indexOf("(", secondLeftParenthesisIndex + 1)
        val thirdRightParenthesisIndex = sourceExpression.indexOf(")", thirdLeftParenthesisIndex + 1)
        if (thirdLeftParenthesisIndex != -1 && thirdRightParenthesisIndex == length - 1) {
            var pronunciation = sourceExpression.substring(thirdLeftParenthesisIndex, length)
            pronunciation = pronunciation.replace("(", "")
            pronunciation = pronunciation.replace(")", "")
            sourceExpression = sourceExpression.substring(0, thirdLeftParenthesisIndex)
            sourceExpression = sourceExpression.trim()
            requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpression
            return
        }
        // Reached when no checked parenthesis closes at the end, for example "a (x) b", which is
        // shown whole.
        requireView().findViewById<TextView>(ViewIds.sourceExpressionText).text = sourceExpression
    }

    private fun playExpression() {
        val audioFileName = expression.audioFileName
        playSound(activity!!, audioFileName)
    }

    private fun playSound(context: Context, audioFileName: String) {
        // Any earlier sound is stopped first, so repeated presses restart the audio rather than
        // overlap.
        stopPlayer()
        // Premium users try the bundled resource first and fall back to the file in the sounds
        // folder; others try the file first. Each helper returns false when its source is missing
        // or fails, which triggers the other.
        if (useBundledSound) {
            if (!playFromResource(context, audioFileName)) {
                playFromFile(context, audioFileName)
            }
        } else {
            if (!playFromFile(context, audioFileName)) {
                playFromResource(context, audioFileName)
            }
        }
    }

    private fun playFromFile(context: Context, audioFileName: String): Boolean {
        // getDir creates the private folder if it does not exist; the file name is the audio name
        // with .mp3 appended.
        val folder = context.getDir("sounds", Context.MODE_PRIVATE)
        val file = File(folder, "$audioFileName.mp3")
        if (file.exists()) {
            val uri = Uri.fromFile(file)
            try {
                player = MediaPlayer.create(context, uri)
                player?.start()
                // MediaPlayer.create returns null on failure, so a null player reports false and
                // lets playSound try the other source.
                return player != null
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    private fun playFromResource(context: Context, audioFileName: String): Boolean {
        // A null resource ID means no bundled audio matches the name.
        val audioResId = LanguageHelper.findAudioResource(activity!!, audioFileName)
        if (audioResId != null) {
            try {
                player = MediaPlayer.create(context, audioResId)
                player?.start()
                return player != null
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is optional: if the host does not implement SkipListener, the next button
        // does nothing.
        if (context is SkipListener) {
            listener = context
        }
    }

    override fun onDetach() {
        listener = null
        // The sound stops when the fragment leaves its host.
        stopPlayer()
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentLanguage = getSettings(activity!!).resolveOffer()
        expression = getSettings(activity!!).purchaseInfo
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_remember_kids, container, false)
        // Read here so that useBundledSound is set before onViewCreated calls setupView, which
        // plays the sound.
        useBundledSound = getSettings(activity!!).isPremium
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    override fun onDestroy() {
        DebugLog.log(this, "FOLLOW - DESTROY FRAGMENT REMEMBER")
        super.onDestroy()
    }

    fun stopPlayer() {
        // After the first call player is null, so repeated calls do nothing; stop, reset and
        // release run in that order.
        if (player != null) {
            player?.stop()
            player?.reset()
            player?.release()
            player = null
        }
    }

    /**
     * Implemented by the host to move on when the next button is pressed.
     */
    interface SkipListener {
        fun onSkip()
    }

    companion object Factory {
        /**
         * Takes no arguments; the expression is read from settings in onCreate.
         */
        fun newInstance(): RememberFragment {
            return RememberFragment()
        }
    }
}
