/*
 * Shows a sequence of words as RecyclerView rows, with two parallel lists giving each row's text
 * and its kind. Rows of kind "input" become an editable field, "word_corrected" rows are colored
 * green or red by the adapter-wide isCorrect flag, and any other kind is plain text. Both lists
 * are read by the same position. Pressing Done or Enter in an input field calls the listener set
 * with setSubmitListener.
 */
package app.adapters

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalranix.app_fr.R

/**
 * isCorrect colors every corrected row the same way. Its default of false makes them all red.
 */
class WordListAdapter(
    private val context: Context,
    private val wordsList: ArrayList<String>,
    private val wordTypesList: ArrayList<String>,
    private val isCorrect: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * viewTypeInput is reached only through the final else in onCreateViewHolder, so any type
     * other than word or corrected gets the input layout.
     */
    private val viewTypeInput: Int = 1
    private val viewTypeCorrected: Int = 2
    private var viewTypeWord: Int = 0
    private var submitListener: OnSubmitListener? = null

    fun setSubmitListener(listener: OnSubmitListener) {
        submitListener = listener
    }

    interface OnSubmitListener {
        fun onSubmit()
    }

    /**
     * The count comes from wordsList alone. If wordTypesList is shorter, getItemViewType throws
     * IndexOutOfBoundsException for the extra positions.
     */
    override fun getItemCount(): Int {
        return wordsList.size
    }

    /**
     * The match is exact and case-sensitive, so a type of "Input" is shown as a plain word.
     */
    override fun getItemViewType(position: Int): Int {
        val currentType = wordTypesList[position]
        return if (currentType == "input") {
            viewTypeInput
        } else if (currentType == "word_corrected") {
            viewTypeCorrected
        } else {
            viewTypeWord
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentType = wordTypesList[position]
        val currentWord = wordsList[position]
        if (currentType == "input") {
            val inputHolder = holder as InputHolder
            inputHolder.bind(currentWord)
            // This fires on the Done action or on any Enter key event; only key-down submits.
            // Returning true consumes it, so the IME's default handling does not run.
            inputHolder.inputField?.setOnEditorActionListener { view: TextView, actionId: Int, event: KeyEvent? ->
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
                ) {
                    // A physical Enter press sends both a down and an up event. Submitting only on
                    // down fires once, and the Done action, which has no event, also submits.
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                        submitListener?.onSubmit()
                    }
                    handled = true
                }
                handled
            }
            // Focus the input and open the keyboard once the cell is shown
            inputHolder.inputField?.postDelayed({
                // postDelayed runs this block on the main thread 200 ms after binding, and every
                // bind of an input row queues another run.
                val inputHolder = holder
                inputHolder.inputField?.requestFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_IMPLICIT is only a request, and the system may decline to show the
                // keyboard.
                imm.showSoftInput(inputHolder.inputField, InputMethodManager.SHOW_IMPLICIT)
            }, 200)

        } else if (currentType == "word_corrected") {
            val wordHolder = holder as CorrectedWordHolder
            wordHolder.bind(currentWord, isCorrect, context)
        } else {
            val wordHolder = holder as WordHolder
            wordHolder.bind(currentWord)
        }
    }

    /**
     * Corrected rows and plain rows share the cell_word layout. Only input rows inflate
     * cell_word_input.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == viewTypeWord) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.cell_word, parent, false)
            holder = WordHolder(view)
        } else if (viewType == viewTypeCorrected) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.cell_word, parent, false)
            holder = CorrectedWordHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_word_input, parent, false)
            holder = InputHolder(view)
        }
        return holder
    }

    class WordHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var wordText: TextView? = null

        init {
            wordText = v.findViewById<TextView>(R.id.ui_learning_word)
        }

        fun bind(currentWord: String) {
            wordText?.text = currentWord
        }
    }

    class CorrectedWordHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var wordText: TextView? = null

        init {
            wordText = v.findViewById<TextView>(R.id.ui_learning_word)
        }

        /**
         * The color is set in both branches, so a recycled view never keeps the other state's
         * color.
         */
        fun bind(currentWord: String, isCorrect: Boolean, context: Context) {
            wordText?.text = currentWord
            if (isCorrect) {
                wordText?.setTextColor(ContextCompat.getColor(context, R.color.green_good_text))
            } else {
                wordText?.setTextColor(ContextCompat.getColor(context, R.color.red_error_text))
            }
        }
    }

    class InputHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The field can be read outside the class so the adapter can attach listeners and request
         * focus, but only init assigns it.
         */
        var inputField: EditText? = null
            private set

        init {
            inputField = v.findViewById<EditText>(R.id.ui_et_input)
        }

        fun bind(currentWord: String) {

        }
    }
}
