// Stand-in for the accessors the Kotlin Android Extensions plugin generates for layout fragment_audio,
// which cannot run in this build: one per view the app uses, typed as the plugin's (null-tolerant platform types).
package kotlinx.android.synthetic.main.fragment_audio

import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.ViewLookup

val Fragment.ui_et_phrase_solo get() = ViewLookup.find<EditText>(this, "ui_et_phrase_solo")
val Fragment.ui_et_words get() = ViewLookup.find<EditText>(this, "ui_et_words")
val Fragment.ui_tv_word_before get() = ViewLookup.find<TextView>(this, "ui_tv_word_before")
val Fragment.ui_tv_word_after get() = ViewLookup.find<TextView>(this, "ui_tv_word_after")
val Fragment.ui_tv_target_expression get() = ViewLookup.find<TextView>(this, "ui_tv_target_expression")
val Fragment.ui_layout_answer get() = ViewLookup.find<View>(this, "ui_layout_answer")
val Fragment.ui_progress_bar get() = ViewLookup.find<ProgressBar>(this, "ui_progress_bar")
val Fragment.ui_btn_check get() = ViewLookup.find<View>(this, "ui_btn_check")
val Fragment.ui_tv_check get() = ViewLookup.find<View>(this, "ui_tv_check")
val Fragment.ui_layout_play get() = ViewLookup.find<View>(this, "ui_layout_play")
val Fragment.ui_iv_play get() = ViewLookup.find<View>(this, "ui_iv_play")
