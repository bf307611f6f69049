/*
 * Shows one expression from the settings: its target form, its source text as the translation, and
 * an optional phonetic part taken from trailing parentheses, then plays the expression's audio.
 * onCreate loads the language system and expression, onCreateView reads the autoplay setting, and
 * onViewCreated binds the text, wires the two buttons, starts the sound and fades the texts in.
 * Sound goes through a single MediaPlayer field that stopSound releases before each new playback
 * and on detach. The continue button only notifies an OnNextRequestedListener host, if one is
 * attached.
 */
package app.lesson2

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.io.File
import java.util.Locale

class RememberFragment : Fragment() {

    /**
     * Optional for the host: onAttach keeps the context only when it implements this.
     */
    interface OnNextRequestedListener {
        fun onNextRequested()
    }

    private var listener: OnNextRequestedListener? = null

    /**
     * At most one player exists at a time; null when nothing is playing or loading failed.
     */
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var languageSystem: Language
    private lateinit var expression: Expression
    /**
     * Chooses which sound source playSound tries first; read in onCreateView.
     */
    private var autoPlay: Boolean = true

    private var showPhonetic: Boolean = true

    /**
     * Stop, reset and release free the player, and nulling the field makes a second call do
     * nothing.
     */
    fun stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * Order of sources depends on autoPlay: true tries the bundled resource then the stored file,
     * false the reverse. If both fail, nothing plays and no error is raised.
     */
    private fun playSound(iContext: Context, iFileName: String) {

        stopSound()

        if (autoPlay) {
            if (! playFromResource( iContext, iFileName)) {
                playFromFile( iContext, iFileName)
            }
        } else {
            if (! playFromFile( iContext, iFileName)) {
                playFromResource( iContext, iFileName)
            }
        }
    }

    /**
     * Looks for the name plus ".mp3" in the app's private "sounds" directory. MediaPlayer.create
     * returns null when it cannot prepare the file, so the result is true only for a started
     * player.
     */
    private fun playFromFile(iContext: Context, iFileName: String): Boolean {
        val soundPath = iContext.getDir("sounds", Context.MODE_PRIVATE)
        val soundFile = File(soundPath, "$iFileName.mp3")
        if (soundFile.exists()) {
            val uri = Uri.fromFile(soundFile)
            try {
                mediaPlayer = MediaPlayer.create(iContext, uri)
                mediaPlayer?.start()
                return mediaPlayer != null
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    private fun playFromResource(iContext: Context, iFileName: String): Boolean {
        // A null id means no bundled sound matches the name.
        val resId = LanguageHelper.findAudioResource( activity!!, iFileName)
        if (resId != null) {
            try {
                mediaPlayer = MediaPlayer.create(iContext, resId)
                mediaPlayer?.start()
                return mediaPlayer != null
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    /**
     * Show the expression and its translation, with the phonetic text
     * when the translation ends with one in parentheses.
     */

    private fun bindViews() {
        var _substring: String
        var posBeg: Int
        var posEnd: Int

        requireView().findViewById<TextView>(R.id.remember_words_expression).text = expression.targetExpression.capitalize(Locale.ROOT)

        // look for a phonetic text closing the source, from one of its first three '('

        val source: String = expression.sourceExpression.trim()
        val len: Int = source.length
        // For "chat (sha)" (length 10) the first ')' is at 9, the last index, so the phonetic part
        // starts at the '(' at 5.
        posBeg = source.indexOf("(", 0)
        if (posBeg != -1) {
            posEnd = source.indexOf(")", 0)
            if (posEnd != len - 1) {
                // try again from the second '('
                posBeg = source.indexOf("(", posBeg + 1)
                posEnd = source.indexOf(")", posBeg + 1)
                // In "a (b) c (d)" the first ')' at 4 is not last, so the search moves to the '('
                // at 8, whose ')' at 10 ends the string, giving translation "a (b) c" and phonetic
                // "d".
                if (posBeg == -1 || posEnd != len - 1) {
                    // try again from the next '('
                    posBeg = source.indexOf("(", posBeg + 1)
                    posEnd = source.indexOf(")", posBeg + 1)
                    if (posBeg == -1 || posEnd != len - 1) {
                        posBeg = -1
                    }
                }
            }
        }
        if (posBeg == -1) {
            // without phonetic
            requireView().findViewById<ConstraintLayout>(R.id.layout_phonetic).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.remember_words_translation).text = source.capitalize(Locale.ROOT)
        } else {
            // Every parenthesis inside the phonetic part is stripped, not just the outer pair.
            _substring = source.substring(posBeg, len)
                .replace("(","")
                .replace(")","")
            var text = source.substring(0, posBeg).trim()
            // get normal and phonetic text
            requireView().findViewById<TextView>(R.id.remember_words_translation).text = text.capitalize(Locale.ROOT)
            requireView().findViewById<ConstraintLayout>(R.id.layout_phonetic).visibility = if(showPhonetic) View.VISIBLE else View.INVISIBLE
            requireView().findViewById<TextView>(R.id.remember_words_phonetic).text = _substring.trim().capitalize(Locale.ROOT)
        }
    }

    private fun bindListeners() {
        requireView().findViewById<Button>(R.id.remember_words_play).setOnClickListener { view ->
            onPlayClicked( view)
        }
        requireView().findViewById<Button>(R.id.remember_words_continue).setOnClickListener { view ->
            onNextClicked( view)
        }
    }

    /**
     * Callback when the play button has been clicked.
     */

    private fun onPlayClicked(view: View) {

        // play icon animation
        val anim = AnimationUtils.loadAnimation(activity, R.anim.blink)
        requireView().findViewById<ImageView>(R.id.remember_words_play_icon).startAnimation(anim)

        // play the expression sound
        playExpressionSound()
    }

    /**
     * Callback when the next button has been clicked.
     */

    private fun onNextClicked(v: View) {

        // play button animation
        val anim = AnimationUtils.loadAnimation(activity, R.anim.blink)
        // Animates the button that was tapped; moving to the next item is left entirely to the
        // host.
        v.startAnimation(anim)

        // continue
        listener?.onNextRequested()

    }

    /**
     * Hides both texts now and posts the fade-in to this thread's message queue, so it runs only
     * after onViewCreated has returned.
     */
    private fun startEntryAnimation() {

        requireView().findViewById<TextView>(R.id.remember_words_translation).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.remember_words_expression).visibility = View.INVISIBLE

        Handler().postDelayed({
            animateTextIn(this)
        }, 0)
    }

    private fun animateTextIn(fragment: RememberFragment) {
        // The posted call can run after the fragment is detached; a null context returns early and
        // the safe calls on view skip missing views.
        val _anim = AnimationUtils.loadAnimation(fragment.context ?: return, R.anim.appear_up)

        // One Animation instance drives both texts, so they move together.
        fragment.view?.findViewById<TextView>(R.id.remember_words_translation)?.startAnimation(_anim)
        fragment.view?.findViewById<TextView>(R.id.remember_words_expression)?.startAnimation(_anim)

        fragment.view?.findViewById<TextView>(R.id.remember_words_translation)?.visibility =
            View.VISIBLE
        fragment.view?.findViewById<TextView>(R.id.remember_words_expression)?.visibility =
            View.VISIBLE
    }

    /**
     * Play the sound for the current expression.
     */

    private fun playExpressionSound() {
        playSound(activity!!, expression.audioFileName)
    }

    /**
     * Stopping here keeps the sound from playing on after the fragment leaves its host.
     */
    override fun onDetach() {
        listener = null
        stopSound()
        super.onDetach()
    }

    /**
     * Set up the UI and initialize the informations.
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Relies on onCreate having set expression and onCreateView having read autoPlay;
        // bindViews fills the texts before startEntryAnimation hides them for the fade-in.
        super.onViewCreated(view, savedInstanceState)

        // content update
        bindViews()

        // listeners definition
        bindListeners()

        // play the expression sound
        playExpressionSound()

        // animation
        startEntryAnimation()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Unlike RemarkFragment, a host without the interface is accepted; the continue button
        // then does nothing beyond its animation.
        if (context is OnNextRequestedListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        languageSystem = activity!!.getSettings().currentLanguageSystem()
        expression = activity!!.getSettings().currentExpression()

        // The phonetic line stays hidden for courses where courseName.contains("_") holds, even when a
        // phonetic part is found.
        showPhonetic = ! languageSystem.courseName.contains("_")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val inflated: View = inflater.inflate(R.layout.fragment_remember_new, container, false)
        // Read here, before onViewCreated starts the first playback.
        autoPlay = activity!!.getSettings().isAutoPlay()
        return inflated
    }

    override fun onDestroy() {
        DebugLog.log(this, "FOLLOW - DESTROY FRAGMENT REMEMBER")
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object RememberFragmentCompanion {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         */
        fun newInstance() = RememberFragment()
    }
}
