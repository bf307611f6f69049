// Stand-in for the accessors the Kotlin Android Extensions plugin generates for layout fragment_response,
// which cannot run in this build: one per view the app uses, typed as the plugin's (null-tolerant platform types).
package kotlinx.android.synthetic.main.fragment_response

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.ViewLookup

/**
 * Every read looks the id up by name and searches the fragment's view again, with no cache, unlike
 * the plugin's accessors, which keep found views per fragment.
 */
val Fragment.questionText get() = ViewLookup.find<TextView>(this, "questionText")
val Fragment.rightAnswerLayout get() = ViewLookup.find<View>(this, "rightAnswerLayout")
val Fragment.wrongAnswerLayout get() = ViewLookup.find<View>(this, "wrongAnswerLayout")
val Fragment.answerText get() = ViewLookup.find<TextView>(this, "answerText")
val Fragment.writtenAllAnswerText get() = ViewLookup.find<TextView>(this, "writtenAllAnswerText")
val Fragment.oralAnswerText get() = ViewLookup.find<TextView>(this, "oralAnswerText")
val Fragment.writtenMissingAnswerText get() = ViewLookup.find<TextView>(this, "writtenMissingAnswerText")
val Fragment.remarkLayout get() = ViewLookup.find<View>(this, "remarkLayout")
val Fragment.remarkText get() = ViewLookup.find<TextView>(this, "remarkText")
val Fragment.writtenAllResponseText get() = ViewLookup.find<TextView>(this, "writtenAllResponseText")
val Fragment.oralResponseText get() = ViewLookup.find<TextView>(this, "oralResponseText")
val Fragment.audioHintText get() = ViewLookup.find<TextView>(this, "audioHintText")
val Fragment.chosenWordsRecycler get() = ViewLookup.find<RecyclerView>(this, "chosenWordsRecycler")
val Fragment.inputWordsRecycler get() = ViewLookup.find<RecyclerView>(this, "inputWordsRecycler")
val Fragment.continueButton get() = ViewLookup.find<View>(this, "continueButton")
val Fragment.replayLayout get() = ViewLookup.find<View>(this, "replayLayout")
val Fragment.audioButton get() = ViewLookup.find<View>(this, "audioButton")
val Fragment.wrongAudioIcon get() = ViewLookup.find<View>(this, "wrongAudioIcon")
val Fragment.rightAudioIcon get() = ViewLookup.find<View>(this, "rightAudioIcon")
val Fragment.writtenAllLayout get() = ViewLookup.find<View>(this, "writtenAllLayout")
val Fragment.oralLayout get() = ViewLookup.find<View>(this, "oralLayout")
val Fragment.writtenMissingLayout get() = ViewLookup.find<View>(this, "writtenMissingLayout")
