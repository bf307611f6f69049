/*
 * Lists expressions under one title row. Position 0 shows the word, wrapped in « » when
 * isVocabulary is false, under a heading chosen by the same flag. Each later position shows the
 * expression at index position - 1. Only a row's listen button is tappable. A tap blinks that
 * button and gives the listener the list index, not the adapter position.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Expression
import com.jalranix.app_fr.R

/**
 * tblExpressions is read by index on every bind, so its order sets the row order.
 */
class VocabDetailAdapter(private val tblExpressions: ArrayList<Expression>,
                         private val isVocabulary: Boolean,
                         private val word: String,
                         private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var clickListener: ExpressionClickListener? = null

    interface ExpressionClickListener {
        fun onRowClick(position: Int)
    }

    fun setClickListener(_searchListener: ExpressionClickListener) {
        clickListener = _searchListener
    }

    /**
     * Any type other than viewTypeTitle makes onCreateViewHolder create an ExpressionViewHolder.
     */
    private val viewTypeTitle = 1
    private val viewTypeRow = 2

    /**
     * Adapter position 1 reaches the listener as index 0, matching tblExpressions.
     */
    private fun onRowClick(viewHolder: RecyclerView.ViewHolder, position: Int, view: View) {
        val animation = AnimationUtils.loadAnimation(this.context, R.anim.blink)
        (viewHolder as ExpressionViewHolder).listenButton?.startAnimation(animation)
        clickListener?.onRowClick(position - 1)
    }


    // One title row followed by one row per expression
    override fun getItemCount(): Int {
        // An empty list still returns 1, so the title row always appears.
        return this.tblExpressions.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) this.viewTypeTitle else this.viewTypeRow
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val titleHolder : TitleViewHolder = holder as TitleViewHolder
            titleHolder.bind(this.context, this.isVocabulary, this.word)
        }
        else {
            val rowHolder : ExpressionViewHolder = holder as ExpressionViewHolder
            val expression = this.tblExpressions[position - 1]
            rowHolder.bind(this.context, expression)

            // The click handler is attached only when the row layout has a listen button.
            rowHolder.listenButton?.also {
                // The lambda keeps this bind's holder and position; rebinding a recycled holder
                // replaces it.
                it.setOnClickListener { view: View -> this.onRowClick(holder, position, view) }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder?

        if (viewType == viewTypeTitle) {
            viewHolder = TitleViewHolder(inflater.inflate(R.layout.cell_bag_voc_detail_title, parent, false))
        }
        else {
            viewHolder = ExpressionViewHolder(inflater.inflate(R.layout.cell_bag_voc_detail_row, parent, false))
        }

        return viewHolder
    }



    class TitleViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val topTitleView: TextView? = view.findViewById(R.id.ui_tv_title_top)
        private val wordView: TextView? = view.findViewById(R.id.ui_tv_title_word)


        fun bind(context: Context, isVocabulary: Boolean, word: String) {
            // For pronunciation, "bonjour" shows as « bonjour »; vocabulary words show unquoted.
            this.wordView?.text = if (isVocabulary) word else "« $word »"
            if (isVocabulary) {
                this.topTitleView?.text = context.getString(R.string.bag_voc_detail_title)
            }
            else {
                this.topTitleView?.text = context.getString(R.string.bag_pronunciation_detail_title)
            }
        }
    }


    class ExpressionViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val listenButton: FrameLayout? = view.findViewById(R.id.ui_fl_listen)
        private val unitView: TextView? = view.findViewById(R.id.ui_tv_title_unit)
        private val targetView: TextView? = view.findViewById(R.id.ui_tv_target)
        private val sourceView: TextView? = view.findViewById(R.id.ui_tv_source)


        /**
         * Cuts the text at the first "(" and trims what remains, so "chat (m)" becomes "chat" and
         * "(m)" becomes "". Text with no "(" is returned unchanged and untrimmed.
         */
        private fun stripParenthetical(s: String): String {
            val x: Int = s.indexOf("(")
            if (x == -1) {
                return s
            }
            val s2: String = s.substring(0, x)
            return s2.trim()
        }


        fun bind(context: Context, expression: Expression) {
            // The row label is the localized lesson word followed by the unit index, as in
            // "<lesson word> 4".
            this.unitView?.text = "${context.getString(R.string.word_lesson_singular)} ${expression.unitIndex}"

            this.targetView?.text = expression.targetExpression

            this.sourceView?.text = stripParenthetical(expression.sourceExpression)
        }
    }
}
