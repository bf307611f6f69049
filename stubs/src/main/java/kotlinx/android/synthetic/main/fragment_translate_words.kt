// Stand-in for the accessors the Kotlin Android Extensions plugin generates for layout fragment_translate_words,
// which cannot run in this build: one per view the app uses, typed as the plugin's (null-tolerant platform types).
package kotlinx.android.synthetic.main.fragment_translate_words

import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.ViewLookup

val Fragment.progressBar get() = ViewLookup.find<ProgressBar>(this, "progressBar")
val Fragment.rawWordsRV get() = ViewLookup.find<RecyclerView>(this, "rawWordsRV")
val Fragment.chosenWordsRV get() = ViewLookup.find<RecyclerView>(this, "chosenWordsRV")
val Fragment.expressionTV get() = ViewLookup.find<TextView>(this, "expressionTV")
val Fragment.additionalInfoTV get() = ViewLookup.find<TextView>(this, "additionalInfoTV")
val Fragment.additionalInfoLayout get() = ViewLookup.find<View>(this, "additionalInfoLayout")
