/*
 * Fills a list with one header cell followed by numbered culture cards about a city. Position 0
 * binds a TopViewHolder with the level image, a plural title and the city name. Each later
 * position binds a CardViewHolder, which picks its label and text by position from the City or
 * from one of two Lesson objects. onBindViewHolder decides whether each card is unlocked from
 * lockThreshold and the level string, and clicks play the blink animation before reaching the
 * listener set through setClickListener.
 */
package app.adapters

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
import app.model.City
import app.model.Language
import app.model.Lesson
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.util.Locale

/**
 * Cards 1 to 6 read articleCity and cards 7 and 8 read anecdote1 and anecdote2. At the
 * intermediate level, which stops at card 5, the two Lessons are never shown.
 */
class CultureAdapter(private val context: Context,
                     private val levelIndex: Int,
                     private val languageLevel: String,
                     private val languageSystem: Language,
                     private val lockThreshold: Int,
                     private val articleCity: City,
                     private val anecdote1: Lesson,
                     private val anecdote2: Lesson) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface CultureClickListener {
        fun onTitleClick()
        fun onCardClick(cardIndex: Int)
    }

    /**
     * Stays null until setClickListener runs. Until then, taps on unlocked cards and on the back
     * button still animate but report nothing.
     */
    private var listener: CultureClickListener? = null

    private var viewTypeTop = 0
    private val viewTypeCard = 1

    private fun handleTitleClick(view: View) {
        val animShake = AnimationUtils.loadAnimation(context, R.anim.blink)
        view.startAnimation(animShake)
        listener?.onTitleClick()
    }

    /**
     * A locked card ignores the tap entirely, with no animation and no callback. The unlocked
     * value is the one worked out when the card was last bound.
     */
    private fun handleCardClick(unlocked: Boolean, position: Int, view: View) {
        if (unlocked) {
            val animShake = AnimationUtils.loadAnimation(context, R.anim.blink)
            view.startAnimation(animShake)
            listener?.onCardClick(position)
        }
    }

    fun setClickListener(listener: CultureClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        // Intermediate shows the title plus cards at positions 1 to 5. Every other level string
        // shows the title plus cards at positions 1 to 8.
        return if (languageLevel == "intermediate") 6 else 9
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            viewTypeTop
        } else {
            viewTypeCard
        }
    }

    /**
     * bind puts a non-null assertion on levelImage, so the header layout must contain
     * ui_level_image. The text views and the back button may be absent.
     */
    class TopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var levelImage: ImageView? = view.findViewById(R.id.ui_level_image)
        private var titleView: TextView? = view.findViewById(R.id.ui_tv_culture_title)
        private var subtitleView: TextView? = view.findViewById(R.id.ui_tv_culture_subtitle)
        private var backButton: Button? = view.findViewById(R.id.ui_bt_back_from_certif)

        fun bind(context: Context, levelIndex: Int, languageSystem: Language, languageLevel: String, curCity: String) {
            val id = LanguageHelper.findLevelImage(context, languageSystem.targetCode, languageLevel, levelIndex)

            Glide
                .with(context)
                .load(id)
                .transform(CenterCrop())
                .into(levelImage!!)

            titleView?.text = context.getString(R.string.word_culture_card_plural)

            // Only the first character is upper-cased, using the root locale, so "lyon" shows as
            // "Lyon".
            subtitleView?.text = curCity.capitalize(Locale.ROOT)
        }

        fun getBackButton(): Button? {
            return backButton
        }
    }

    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private var titleView: TextView? = null
        private var subtitleView: TextView? = null
        private var lockOverlay: FrameLayout? = null
        private var indexView: TextView? = null
        init {
            titleView = view.findViewById(R.id.ui_tv_card_title)
            subtitleView = view.findViewById(R.id.ui_tv_card_subtitle)
            lockOverlay = view.findViewById(R.id.ui_card_lock_filter)
            lockOverlay = view.findViewById(R.id.ui_card_lock_filter)
            indexView = view.findViewById(R.id.ui_tv_card_index)
        }

        /**
         * index is the adapter position. Values outside 1 to 8 leave title and text empty, and
         * position 0 never arrives here because it gets the header.
         */
        fun bind(index: Int, unlocked: Boolean, articleCity: City, articleAnecdote1: Lesson, articleAnecdote2: Lesson) {
            var title = ""
            var text = ""

            when (index) {
                1 -> {
                    title = articleCity.feat1Label
                    text = articleCity.feat1Text
                }
                2 -> {
                    title = articleCity.place1Label
                    text = articleCity.place1Text
                }
                3 -> {
                    title = articleCity.feat2Label
                    text = articleCity.feat2Text
                }
                4 -> {
                    title = articleCity.place2Label
                    text = articleCity.place2Text
                }
                5 -> {
                    title = articleCity.feat3Label
                    text = articleCity.feat3Text
                }
                6 -> {
                    title = articleCity.anecdoteLabel
                    text = articleCity.anecdoteText
                }
                7 -> {
                    title = articleAnecdote1.title
                    text = articleAnecdote1.body
                }
                8 -> {
                    title = articleAnecdote2.title
                    text = articleAnecdote2.body
                }
            }

            // A 45 character text keeps its first 30 characters plus three dots, 33 characters in
            // all. A text of exactly 30 characters is left whole.
            if (text.length > 30) {
                text = text.substring(0, 30) + "..."
            }
            titleView?.text = title
            subtitleView?.text = text

            indexView?.text = index.toString() + "."
            lockOverlay?.visibility = if (unlocked) View.GONE else View.VISIBLE
        }
    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val topHolder = holder as TopViewHolder
            topHolder.bind(context, levelIndex, languageSystem, languageLevel, articleCity.city)

            val backButton = topHolder.getBackButton()
            // In the header only the back button reacts to taps; the rest of that cell has no
            // listener.
            backButton?.setOnClickListener { view -> handleTitleClick(view)}
        } else {
            val cardHolder = holder as CardViewHolder

            // Beginners only get the first two thirds of the threshold unlocked
            val unlocked: Boolean
            if (languageLevel == "beginner") {
                // Integer division rounds the cut down. A lockThreshold of 6 gives 6 - 2 = 4 and a
                // lockThreshold of 5 gives 5 - 1 = 4, so either way cards 1 to 4 open.
                unlocked = !(position > (lockThreshold - lockThreshold / 3))
            } else {
                // Other levels open every card up to and including lockThreshold, so a threshold
                // of 6 opens cards 1 to 6.
                unlocked = !(position > lockThreshold)
            }

            cardHolder.bind(position, unlocked, articleCity, anecdote1, anecdote2)
            // The lambda captures the position and unlocked value from this bind. Each rebind of a
            // recycled view replaces the listener.
            holder.itemView.setOnClickListener { view -> handleCardClick(unlocked, position, view)}
        }
    }

    /**
     * Any view type other than the header gets the card layout, so the final branch builds the
     * same holder as the card branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == viewTypeTop) {
            val view = inflater.inflate(R.layout.cell_culture_top, parent, false)
            TopViewHolder(view)

        } else if (viewType == viewTypeCard){
            val view = inflater.inflate(R.layout.cell_culture_card, parent, false)
            CardViewHolder(view)

        } else {
            val view = inflater.inflate(R.layout.cell_culture_card, parent, false)
            CardViewHolder(view)
        }
    }

}
