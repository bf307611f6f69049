/*
 * Feeds a RecyclerView with one cell per word, then trailing control cells: an optional audio or
 * keyboard cell, then a final next cell. getItemViewType maps each position to one of four type
 * codes, and onCreateViewHolder inflates a layout per code, with kids-mode layouts for word and
 * next cells. onBindViewHolder repeats the same position mapping to cast the holder, style word
 * cells by their state string and attach click handlers. Clicks go through private helpers to the
 * one ClickListener set with setClickListener, and the words and states lists are read by the same
 * index, so each word position needs a matching state entry.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalranix.app_fr.R

class WordListAdapter2 constructor(
    context: Context, wordsList: ArrayList<String>, wordsStatesList: ArrayList<String>,
    isKidsMode: Boolean = false, hasAudioCell: Boolean = false, hasKeyboardCell: Boolean = false)
    : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * Word texts shown in order; its size decides where word cells end and control cells begin.
     */
    private val wordsList: ArrayList<String>
    /**
     * State string per word, read at the same index as wordsList; only "available" and "chosen"
     * change a cell's look.
     */
    private val wordsStatesList: ArrayList<String>
    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder; each must
     * stay distinct.
     */
    private val wordType = 0
    private val nextType = 1
    private val audioType = 2
    private val keyboardType = 3

    /**
     * Stays null until setClickListener is called, so clicks before then notify nobody.
     */
    private var clickListener: ClickListener? = null
    /**
     * Chooses the kids layouts for word and next cells and the kids background for available
     * words.
     */
    private val isKidsMode: Boolean
    /**
     * Either flag adds one extra cell before the next cell; if both are set, only the audio cell
     * is shown.
     */
    private val hasAudioCell: Boolean
    private val hasKeyboardCell: Boolean
    private val context: Context


    init {
        this.context = context
        this.wordsList = wordsList
        this.wordsStatesList = wordsStatesList
        this.isKidsMode = isKidsMode
        this.hasAudioCell = hasAudioCell
        this.hasKeyboardCell = hasKeyboardCell
    }


    //--------------------------------------------------------------------------------------------
    // CLASS CONTAINS A WORD CELL
    //--------------------------------------------------------------------------------------------
    class WordViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Nullable because the lookup finds nothing if a word layout lacks this id; the null-safe
         * calls below then skip all styling.
         */
        private var wordText: TextView? = v.findViewById(R.id.ui_learning_word)
        fun bindWord(context: Context, currentWord: String, currentWordState: String,
                     isKidsMode: Boolean)
        {
            if(wordText!=null) {
                wordText?.setText(currentWord)
            }
            // Available words get a light background with dark text; chosen words get a grey
            // background with light text in either mode.
            if (currentWordState == "available") {
                if (!isKidsMode) {
                    wordText?.setBackgroundResource(R.drawable.gradient_new_white)
                    wordText?.setTextColor(Color.parseColor("#333333"))
                }
                else{
                    wordText?.setBackgroundResource(R.drawable.bg_word_available_kids)
                    wordText?.setTextColor(Color.parseColor("#333333"))
                }
            } else if (currentWordState == "chosen") {
                if (!isKidsMode) {
                    wordText?.setBackgroundResource(R.drawable.gradient_new_grey)
                    wordText?.setTextColor(Color.parseColor("#e9e9eb"))
                }
                else{
                    wordText?.setBackgroundResource(R.drawable.gradient_new_grey)
                    wordText?.setTextColor(Color.parseColor("#e9e9eb"))
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // CLASS CONTAINS THE 'NEXT' BUTTON CELL
    //--------------------------------------------------------------------------------------------
    class NextViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    }


    //--------------------------------------------------------------------------------------------
    // CLASS CONTAINS THE AUDIO BUTTON CELL
    //--------------------------------------------------------------------------------------------
    class AudioViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    }

    //--------------------------------------------------------------------------------------------
    // CLASS CONTAINS THE KEYBOARD CELL
    //--------------------------------------------------------------------------------------------
    class KeyboardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    }

    //--------------------------------------------------------------------------------------------
    // NOTIFIES THE LISTENER WHEN AN AVAILABLE WORD IS CLICKED
    //--------------------------------------------------------------------------------------------
    private fun onWordItemClick(currentWordState: String, adapter: WordListAdapter2, position: Int,
                                view: View) {
        // The state is the one captured when the cell was bound, so a word already chosen at bind
        // time ignores taps.
        if (currentWordState == "available") {
            if (adapter.clickListener != null) adapter.clickListener?.onWordSelected(position)
        }
    }

    //--------------------------------------------------------------------------------------------
    // AUDIO BUTTON CLICK
    //--------------------------------------------------------------------------------------------
    private fun onAudioCellClick(adapter: WordListAdapter2, view: View) {
        if (adapter.clickListener != null) adapter.clickListener?.onAudioClicked()
        // The blink animation runs on every tap, whether or not a listener is set.
        val animation = AnimationUtils.loadAnimation(adapter.context, R.anim.blink)
        view.startAnimation(animation)
    }

    //--------------------------------------------------------------------------------------------
    // KEYBOARD BUTTON CLICK
    //--------------------------------------------------------------------------------------------
    private fun onKeyboardCellClick(adapter: WordListAdapter2, view: View) {
        if (adapter.clickListener != null) adapter.clickListener?.onKeyboardClicked()
        val animation = AnimationUtils.loadAnimation(adapter.context, R.anim.blink)
        view.startAnimation(animation)
    }

    //--------------------------------------------------------------------------------------------
    // 'NEXT' BUTTON CLICK
    //--------------------------------------------------------------------------------------------
    private fun onNextCellClick(adapter: WordListAdapter2, view: View) {
        // Unlike the audio and keyboard cells, the next cell plays no animation on tap.
        if (adapter.clickListener != null) adapter.clickListener?.onNextClicked()
    }

    //--------------------------------------------------------------------------------------------
    // CALLBACKS HANDLING CELL CLICKS
    //--------------------------------------------------------------------------------------------
    fun setClickListener(clickListener: ClickListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.clickListener = clickListener
    }

    /**
     * A host implements this to react to word choice and to the three control cells.
     */
    interface ClickListener {
        fun onWordSelected(position: Int)
        fun onAudioClicked()
        fun onKeyboardClicked()
        fun onNextClicked()
    }


    //--------------------------------------------------------------------------------------------
    // ADAPTER'S METHODS
    //--------------------------------------------------------------------------------------------
    override fun getItemCount(): Int {
        // The next cell is always counted; a second extra cell is added when either audio or
        // keyboard is enabled.
        var specialCells = 1
        if (!hasAudioCell && !hasKeyboardCell) {
            specialCells = 1
        }else{
            specialCells = 2
        }
        // Example: 3 words with audio enabled gives 3 + 2 = 5 cells, at positions 0 to 2 for
        // words, 3 for audio and 4 for next.
        return wordsList.size + specialCells
    }

    override fun getItemViewType(position: Int): Int {
        var type = -1

        // Positions below the word count are words; the first position after them is the audio or
        // keyboard cell if enabled, and any later one is next.
        if(position < wordsList.size)
            type = wordType
        else if(hasAudioCell){
            if(position==wordsList.size){
                type=audioType
            }else{
                type=nextType
            }
        }
        else if(hasKeyboardCell){
            if(position==wordsList.size){
                type=keyboardType
            } else{
                type=nextType
            }
        }
        else{
            type = nextType
        }
        return type
    }

    /**
     * Recomputes the type with the same rules as getItemViewType; the casts below rely on both
     * giving the same answer for each position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var type = -1

        if(position < wordsList.size)
            type = wordType
        else if(hasAudioCell){
            if(position==wordsList.size){
                type=audioType
            }else{
                type=nextType
            }
        }
        else if(hasKeyboardCell){
            if(position==wordsList.size){
                type=keyboardType
            } else{
                type=nextType
            }
        }
        else{
            type=nextType
        }


        if( type == wordType) {
            val word = wordsList[position]
            // Throws if the states list is shorter than the words list.
            val wordState = wordsStatesList[position]
            val viewHolder = holder as WordViewHolder
            viewHolder.bindWord(context, word, wordState, isKidsMode)
            // The listener is set again on each bind, so a recycled view uses the word state and
            // position of its latest bind.
            holder.itemView.setOnClickListener { view: View ->
                onWordItemClick(
                    wordState,
                    this,
                    position,
                    view
                )
            }
        }
        else if( type == audioType){
            val viewHolder = holder as AudioViewHolder
            // The control cell holders are cast but not used; the click handler goes on the item
            // view.
            holder.itemView.setOnClickListener { view: View -> onAudioCellClick(this, view) }
        }
        else if( type == keyboardType){
            val viewHolder = holder as KeyboardViewHolder
            holder.itemView.setOnClickListener { view: View -> onKeyboardCellClick(this, view) }
        }
        else if( type == nextType){
            val viewHolder = holder as NextViewHolder
            holder.itemView.setOnClickListener { view: View -> onNextCellClick(this, view) }
        }
    }

    /**
     * Example: in kids mode, a word type inflates cell_kids_word and the next type inflates
     * cell_kids_word_next; audio and keyboard cells use one layout in both modes.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == wordType) {
            if (isKidsMode) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_kids_word, parent, false)
                return WordViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_word_click, parent, false)
                return WordViewHolder(v)
            }
        } else if (viewType == audioType) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_word_audio, parent, false)
            return AudioViewHolder(v)
        } else if (viewType == keyboardType) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_word_keyboard, parent, false)
            return KeyboardViewHolder(v)
        } else {
            // Any code other than word, audio or keyboard falls through to the next cell layout.
            if (isKidsMode) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_kids_word_next, parent, false)
                return NextViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_word_next_new, parent, false)
                return NextViewHolder(v)
            }
        }
    }
}
