/*
 * Shows a list of word strings, one cell per entry, and reports the tapped position to a
 * WordClickListener. isKids picks both the inflated layout and the background drawn behind the
 * word. The adapter holds the given list itself, so the list's size at each getItemCount call sets
 * the number of rows.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalranix.app_fr.R

class WordsAdapter(private val context: Context,
                   private val words: ArrayList<String>,
                   private val isKids: Boolean,
                   private val isLearning: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    interface WordClickListener {
        fun onWordClick(position: Int)
    }

    private var clickListener: WordClickListener? = null
    /**
     * With this set to true, non-kids cells inflate cell_learning_word_chosen_new.
     */
    private val useNewLayout = true


    /**
     * Forwards just the position, with no animation. Nothing happens when no listener is set.
     */
    private fun onWordClick(position: Int, view: View) {
        clickListener?.onWordClick(position)
    }

    override fun getItemCount(): Int {
        return words.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentWord = words[position]
        val wordHolder = holder as WordViewHolder
        wordHolder.bind(context, currentWord, isKids)

        // The listener is replaced on every bind, so a recycled cell reports the position it was
        // last bound to.
        holder.itemView.setOnClickListener { view ->
            onWordClick(position, view)
        }
        val last = words.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (isKids) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_kids_word_chosen, parent, false)
            WordViewHolder(view)
        } else {
            if (useNewLayout) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_learning_word_chosen_new, parent, false)
                WordViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_learning_word_chosen, parent, false)
                WordViewHolder(view)
            }
        }
    }

    fun setClickListener(clickListener: WordClickListener) {
        this.clickListener = clickListener
    }



    /**
     * Both word layouts must contain ui_tv_word. If that view is absent the lookup yields null and
     * bind changes nothing.
     */
    class WordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var wordView: TextView? = view.findViewById(R.id.ui_tv_word)

        fun bind(context: Context, currentWord: String, isKids: Boolean) {
            wordView?.text = currentWord
            if (isKids) {
                wordView?.setBackgroundResource(R.drawable.bg_word_available_kids)
            } else {
                wordView?.setBackgroundResource(R.drawable.gradient_new_white)
            }
            // The text colour is the same for kids and learning cells, so only the background
            // differs between them.
            wordView?.setTextColor(Color.parseColor("#353535"))
        }
    }
}
