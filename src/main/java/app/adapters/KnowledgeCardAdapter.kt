/*
 * Feeds a RecyclerView with one header row followed by cardCount knowledge-card rows. getItemCount
 * and getItemViewType reserve position 0 for the header. onCreateViewHolder inflates the layout
 * that matches each view type. onBindViewHolder casts the holder back and shifts the position down
 * by one to index into expressions. The two nested holders look up their TextViews once at
 * construction and only set text when bound.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Expression
import app.progress.LanguageHelper
import com.jalranix.app_fr.R
import java.util.Locale

/**
 * The row count comes from cardCount, not expressions.size, so expressions must hold at least
 * cardCount entries; with fewer, binding the last card row throws IndexOutOfBoundsException.
 * levelNumber appears only in the header subtitle.
 */
class KnowledgeCardAdapter(private val context: Context, private val levelNumber: Int, private val cardCount: Int, private val expressions: ArrayList<Expression>) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * The two view-type ids only need to differ, and getItemViewType and onCreateViewHolder must
     * use the same pair.
     */
    private val headerViewType : Int = 0
    private val cardViewType: Int = 1

    override fun getItemCount(): Int
    {
        // The extra 1 is the header row: with cardCount 3 there are 4 rows, and positions 1 to 3
        // are cards.
        return cardCount + 1
    }

    override fun getItemViewType(position : Int): Int
    {
        return if(position == 0) headerViewType else cardViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if(position == 0) // holder de l'entête de répertoire
        {
            // The cast holds because getItemViewType returned headerViewType for position 0, so
            // RecyclerView supplies a holder built from the header layout.
            val topViewHolder = holder as KnowledgeCardAdapter.KnowledgeTopViewHolder
            topViewHolder.bindTop(context, levelNumber)
        }
        else // holder des cartes de connaissances du répertoire
        {
            val cardViewHolder = holder as KnowledgeCardAdapter.KnowledgeCardViewHolder
            // Card rows start at position 1, so position 1 reads expressions[0].
            val curExpression = expressions[position - 1]
            cardViewHolder.bindCard(curExpression)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == headerViewType)
        {
            // Passing the parent with attachToRoot false applies the XML layout params while
            // leaving the attaching to RecyclerView.
            val topView = inflater.inflate(R.layout.cell_knowledge_card_top, parent, false)
            KnowledgeCardAdapter.KnowledgeTopViewHolder(topView)
        } else if (viewType == cardViewType)
        {
            val cardView = inflater.inflate(R.layout.cell_knowledge_card_item, parent, false)
            KnowledgeCardAdapter.KnowledgeCardViewHolder(cardView)
        } else
        {
            // An unknown view type falls back to a card holder, the same as cardViewType.
            val cardView = inflater.inflate(R.layout.cell_knowledge_card_item, parent, false)
            KnowledgeCardAdapter.KnowledgeCardViewHolder(cardView)
        }
    }

    class KnowledgeTopViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        /**
         * The lookups are nullable, so if a layout lacks one of these ids that text is skipped
         * instead of crashing.
         */
        private val titleView : TextView? = view.findViewById(R.id.ui_tv_title)
        private val subtitleView : TextView? = view.findViewById(R.id.ui_tv_subtitle)

        fun bindTop(context: Context, number : Int)
        {
            // Locale.ROOT keeps the upper-casing of the first letter independent of the device
            // language.
            titleView?.text = context.getString(R.string.word_knowledge_card_sing).capitalize(Locale.ROOT)
            // The number is appended directly after the short number word with no separator, e.g.
            // level 5 ends in "5".
            subtitleView?.text = context.getString(R.string.word_number_short) + number
        }

    }

    class KnowledgeCardViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        private val targetText : TextView? = view.findViewById(R.id.ui_tv_exp_target)
        private val sourceText : TextView? = view.findViewById(R.id.ui_tv_exp_source)

        fun bindCard(curExpression : Expression)
        {
            // Only the exact codes below get special handling; any other targetLanguage shows
            // targetExpression unchanged.
            targetText?.text = when
            {
                curExpression.targetLanguage == "spanish_int_link" -> LanguageHelper.addInvertedPunctuation(curExpression.targetExpression)
                // Each replace hits every occurrence, so "come è bello" becomes "com'è bello".
                curExpression.targetLanguage == "italian_int_link" -> curExpression.targetExpression
                                                                                .replace("quale è","qual è")
                                                                                .replace("come è","com'è")
                                                                                .replace("dove è","dov'è")
                // If no conditions are true, apply the standard method
                else -> curExpression.targetExpression
            }
            // The source text is passed through LanguageHelper.stripParentheses before display.
            sourceText?.text = LanguageHelper.stripParentheses(curExpression.sourceExpression)
        }
    }

}
