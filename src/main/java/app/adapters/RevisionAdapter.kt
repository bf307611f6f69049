/*
 * Lists the knowledge cards of one level for review: a header row at position 0, then one row per
 * ExpressionSlot in cards. The header shows the level image and title and passes back and
 * review-all taps to the registered RevisionListener. Each card row shows its number and target
 * expression, with a lock filter over every slot that is not a placeholder. Only taps on
 * placeholder slots are forwarded, through onCardClicked with the row position. Until setListener
 * is called, taps only play the blink animation.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.ExpressionSlot
import app.model.Language
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale
import com.bumptech.glide.load.resource.bitmap.CenterCrop

/**
 * The row count follows cards.size. A card row's click handler reads cards again when tapped, so
 * it sees the slot's isPlaceholder state at tap time rather than at bind time.
 */
class RevisionAdapter(private var context : Context,
                      private val levelNumber : Int,
                      private var languageSystem : Language,
                      private val cards : ArrayList<ExpressionSlot>) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private val headerType : Int = 0
    private val cardType : Int = 1

    //---------------------------------------------------------------------------------------------
    // Listener vers l'hôte de l'adaptateur (ex activité)
    //---------------------------------------------------------------------------------------------

    interface RevisionListener
    {
        fun onBackClicked()
        fun onReviewAllClicked()
        // This receives the adapter position, not a list index, so the first card arrives as 1.
        fun onCardClicked(levelNumber : Int)
    }

    private var listener : RevisionListener? = null

    fun setListener(listener : RevisionListener)
    {
        this.listener = listener
    }


    //---------------------------------------------------------------------------------------------

    override fun getItemCount(): Int
    {
        // One header row plus one per slot; an empty list still yields the header alone.
        return cards.size + 1
    }

    override fun getItemViewType(position : Int): Int
    {
        return if(position == 0) headerType else cardType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position : Int)
    {
        when (position)
        {
            0 -> // holder de l'entête de cartographie
            {
                val topViewHolder = holder as RevisionTopViewHolder
                topViewHolder.bindTop(context, levelNumber, languageSystem)
                // The handlers are replaced on every bind and call the listener only if one is
                // registered.
                topViewHolder.backButton?.setOnClickListener { view ->
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink))
                    listener?.onBackClicked() }
                topViewHolder.reviewAllButton?.setOnClickListener { view ->
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink))
                    listener?.onReviewAllClicked() }
            }
            else ->
            {
                val cardViewHolder = holder as RevisionCardViewHolder
                // The whole list and the adapter position are passed, and bindCard subtracts the
                // header offset itself.
                cardViewHolder.bindCard(context, position, cards)
                // Rows that are not placeholders ignore taps entirely, with no blink and no
                // callback.
                cardViewHolder.itemView.setOnClickListener { view ->
                    if (cards[position - 1].isPlaceholder)
                    {
                        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink))
                        // This passes the adapter position, so the slot at cards[0] reports 1,
                        // matching the number in its index label.
                        listener?.onCardClicked(position)
                    }
                }
            }
        }
    }


    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == headerType)
        {
            val topView = inflater.inflate(R.layout.cell_revision_top, parent, false)
            RevisionTopViewHolder(topView)
        } else if (viewType == cardType)
        {
            val cardView = inflater.inflate(R.layout.cell_knowledge_card, parent, false)
            RevisionCardViewHolder(cardView)
        } else
        {
            // An unknown view type falls back to a card holder, the same as cardType.
            val cardView = inflater.inflate(R.layout.cell_knowledge_card, parent, false)
            RevisionCardViewHolder(cardView)
        }
    }

    class RevisionTopViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        private val levelImage : ImageView? = view.findViewById(R.id.ui_level_image)
        private val levelIndex : TextView? = view.findViewById(R.id.ui_tv_level_index)
        private val revisionTitle : TextView? = view.findViewById(R.id.ui_tv_revision_title)
        val backButton : Button? = view.findViewById(R.id.ui_bt_back_from_certif)
        val reviewAllButton : Button? = view.findViewById(R.id.ui_bt_review_all)

        // logiquement absentes de la scène d'affichage : pour maintenir l'apparence des éléments de navigation
        // dans les cellules de la RecyclerView
        private val previousArrow : ImageView? = view.findViewById(R.id.ui_iv_arrow_previous)
        private val previousBubble: ImageView? = view.findViewById(R.id.ui_iv_bubble_previous)
        private val previousLevelButton : Button? = view.findViewById(R.id.ui_bt_previous_level)
        private val nextArrow : ImageView? = view.findViewById(R.id.ui_iv_arrow_next)
        private val nextBubble: ImageView? = view.findViewById(R.id.ui_iv_bubble_next)
        private val nextLevelButton : Button? = view.findViewById(R.id.ui_bt_next_level)

        fun bindTop(context: Context, levelNumber : Int, languageSystem : Language)
        {
            // The image is chosen by target language code, the fixed "intermediate" string and the
            // level number. levelImage is unwrapped with !!, so the layout must contain
            // ui_level_image.
            val resourceId = LanguageHelper.findLevelImage(context, languageSystem.targetCode, "intermediate", levelNumber)
            Glide.with(context).load(resourceId).transform(CenterCrop()).into(levelImage!!)

            revisionTitle?.text = context.getString(R.string.title_knowledge_cards_dash)
            reviewAllButton?.text = context.getString(R.string.review_all_btn)

            previousArrow?.visibility = View.GONE
            previousBubble?.visibility = View.GONE
            previousLevelButton?.visibility = View.GONE
            nextArrow?.visibility = View.GONE
            nextBubble?.visibility = View.GONE
            nextLevelButton?.visibility = View.GONE
            // levelIndex is hidden as well, so the header shows no level number even though
            // levelNumber selects the image.
            levelIndex?.visibility = View.GONE
        }
    }

    class RevisionCardViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        private val cardIndex : TextView? = view.findViewById(R.id.ui_tv_card_index)
        private val cardTitle : TextView? = view.findViewById(R.id.ui_tv_card_title)
        private val cardSubtitle : TextView? = view.findViewById(R.id.ui_tv_card_subtitle)

        private val preKnowledgeLockFilter : FrameLayout? = view.findViewById(R.id.ui_card_lock_filter)

        fun bindCard(context: Context, position : Int, cards : ArrayList<ExpressionSlot>)
        {
            cardTitle?.text = context.getString(R.string.word_card).capitalize(Locale.ROOT)
            // position is the adapter position, so the first card is labelled with the short
            // number word followed by 1.
            cardIndex?.text = context.getString(R.string.word_number_short) + position

            // Only the slot's intermediateExpression is displayed. The index is shifted by one to
            // skip the header row.
            val expression = cards[position - 1].intermediateExpression

            cardSubtitle?.text = when
            {
                // This is an exact match: an expression tagged "spanish_int_link" does not match
                // here and falls to the else branch.
                expression.targetLanguage == "spanish_int" -> LanguageHelper.addInvertedPunctuation(expression.targetExpression)
                // Each replace hits every occurrence, e.g. "dove è la stazione" becomes "dov'è la
                // stazione".
                expression.targetLanguage == "italian_int" ->
                    expression.targetExpression.replace("quale è","qual è")
                                                .replace("come è","com'è")
                                                .replace("dove è","dov'è")
                // If no conditions are true, apply the standard method
                else -> expression.targetExpression
            }

            // Avant d'avoir assez de connaissance pour atteindre le niveau de certification, l'usager ne peut voir
            // les cartes de connaissances correspondantes. Il est donc utile d'afficher une icone de cadenas dessus
            preKnowledgeLockFilter?.visibility = if (cards[position - 1].isPlaceholder) View.GONE else View.VISIBLE
        }
    }
}
