/*
 * Renders a detail screen in one of two fixed layouts. When a Lesson is given, it shows two rows:
 * a header image with an exit button, then a title and body. Otherwise it shows eight rows built
 * from a City: a header, facts, three features, two place cards and an anecdote. getItemCount,
 * getItemViewType, onCreateViewHolder and onBindViewHolder each branch on whether anecdote is
 * non-null, so that one check decides row count, view type, holder class and binding. Each holder
 * cast in onBindViewHolder depends on the type reported for the same position.
 */
package app.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import com.jalranix.app_fr.R

import app.model.City
import app.model.Language
import app.model.Lesson

import app.progress.LanguageHelper

import androidx.core.text.HtmlCompat

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import java.io.File
import java.util.Locale

/**
 * When anecdote is non-null it takes precedence and city is never read, even if both are set.
 */
class ArticleDetailAdapter(
    private val context: Context,
    private var city: City?,
    private var anecdote: Lesson?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * TYPE_IMAGE is shared by both modes but onCreateViewHolder maps it to AnecdoteImageHolder or
     * ArticleImageHolder depending on the mode.
     */
    private val TYPE_IMAGE = 0
    private val TYPE_ANECDOTE = 1

    /**
     * City-mode types start at 10 so they never collide with the lesson-mode values 0 and 1.
     */
    private val TYPE_PARTICULARITY = 10
    private val TYPE_FEATURE = 11
    private val TYPE_PLACE_FIRST = 12
    private val TYPE_PLACE = 13
    private val TYPE_CITY_ANECDOTE = 14

    /**
     * Stays null until setClickListener is called; exit taps before that are silently dropped by
     * the safe calls below.
     */
    private var clickListener: ClickListener? = null

    fun setClickListener(_clickListener: ClickListener) {
        this.clickListener = _clickListener
    }

    /**
     * The counts must match the position tables in getItemViewType and onBindViewHolder. In city
     * mode the count is 8 even when city is null, in which case onBindViewHolder binds nothing.
     */
    override fun getItemCount(): Int {
        return if (anecdote != null) {
            2
        } else {
            8
        }
    }

    /**
     * Positions 2, 3 and 4 share TYPE_FEATURE so RecyclerView can recycle one FeatureHolder among
     * them. The else branches are not reached with the counts returned by getItemCount.
     */
    override fun getItemViewType(position: Int): Int {
        return if (anecdote != null) {
            when(position) {
                0 -> TYPE_IMAGE
                1 -> TYPE_ANECDOTE
                else -> TYPE_IMAGE
            }
        } else {
            when (position) {
                0 -> TYPE_IMAGE
                1 -> TYPE_PARTICULARITY
                2 -> TYPE_FEATURE
                3 -> TYPE_FEATURE
                4 -> TYPE_FEATURE
                5 -> TYPE_PLACE_FIRST
                6 -> TYPE_PLACE
                7 -> TYPE_CITY_ANECDOTE
                else -> TYPE_IMAGE
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Copied into a local val so Kotlin can smart-cast the mutable property to non-null for
        // the whole block.
        val _anecdote = anecdote
        if (_anecdote != null) {
            when (position) {
                0 -> {
                    (holder as AnecdoteImageHolder).apply {
                        bind(context, _anecdote)
                        // The listener is attached on every bind, replacing any earlier one on a
                        // recycled holder.
                        getExitButton()?.setOnClickListener { clickListener?.apply { onClick() } }
                    }
                }
                1 -> (holder as AnecdoteHolder).bind(_anecdote.title, _anecdote.body)
                else -> throw IllegalStateException("Fragment $position is not correct")
            }
        } else {
            // If city is also null, no city branch runs and the rows keep whatever their inflated
            // layouts show.
            val _city = city
            if (_city != null) {
                when (position) {
                    0 -> {
                        (holder as ArticleImageHolder).apply {
                            bind(context, _city)
                            getExitButton()?.setOnClickListener { clickListener?.apply { onClick() } }
                        }
                    }
                    1 -> (holder as ParticularityHolder).bind(
                        _city.temperatures,
                        _city.bestPeriod,
                        _city.timeZone
                    )
                    // Each feature label gets a bullet prefix, so a label of Food is shown as "•
                    // Food".
                    2 -> (holder as FeatureHolder).bind("• ${_city.feat1Label}", _city.feat1Text)
                    3 -> (holder as FeatureHolder).bind("• ${_city.feat2Label}", _city.feat2Text)
                    4 -> (holder as FeatureHolder).bind("• ${_city.feat3Label}", _city.feat3Text)
                    // Both place rows receive the city's language and level so their holders can
                    // build an image name. Position 5 asks for card 2 and position 6 for card 3.
                    5 -> (holder as PlaceFirstHolder).bind(
                        context,
                        _city.targetLanguage,
                        _city.level,
                        context.getString(R.string.article_places_category1),
                        _city.place1Label,
                        _city.place1Text
                    )
                    6 -> (holder as PlaceHolder).bind(
                        context,
                        _city.targetLanguage,
                        _city.level,
                        context.getString(R.string.article_places_category2),
                        _city.place2Label,
                        _city.place2Text
                    )
                    7 -> (holder as CityAnecdoteHolder).bind(_city.anecdoteLabel, _city.anecdoteText)
                    else -> throw IllegalStateException("Fragment $position is not correct")
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Mirrors the mode check in getItemViewType. Unknown types fall back to an article image
        // holder rather than failing.
        return if(anecdote != null) {
            when (viewType) {
                TYPE_IMAGE -> AnecdoteImageHolder(inflater.inflate(R.layout.cell_detail_anec_image, parent, false))
                TYPE_ANECDOTE -> AnecdoteHolder(inflater.inflate(R.layout.cell_detail_article_anecdote, parent, false))
                else -> ArticleImageHolder(inflater.inflate(R.layout.cell_detail_article_image, parent, false))
            }
        } else {
            when (viewType) {
                TYPE_IMAGE -> ArticleImageHolder(inflater.inflate(R.layout.cell_detail_article_image, parent, false))
                TYPE_PARTICULARITY -> ParticularityHolder(inflater.inflate(R.layout.cell_detail_article_particularity, parent, false))
                TYPE_FEATURE -> FeatureHolder(inflater.inflate(R.layout.cell_detail_article_feature, parent, false))
                TYPE_PLACE -> PlaceHolder(inflater.inflate(R.layout.cell_detail_article_place, parent, false))
                TYPE_PLACE_FIRST -> PlaceFirstHolder(inflater.inflate(R.layout.cell_detail_article_place_first, parent, false))
                TYPE_CITY_ANECDOTE -> CityAnecdoteHolder(inflater.inflate(R.layout.cell_detail_article_city_anecdote, parent, false))
                else -> ArticleImageHolder(inflater.inflate(R.layout.cell_detail_article_image, parent, false))
            }
        }
    }

    /**
     * The views are nullable, so a layout missing one of these ids simply leaves that field unset.
     */
    class ParticularityHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val temperaturesView: TextView? = view.findViewById(R.id.ui_tv_temperatures)
        private val bestPeriodView: TextView? = view.findViewById(R.id.ui_tv_best_period)
        private val timezoneView: TextView? = view.findViewById(R.id.ui_tv_timezone)

        fun bind(temperatures: String, bestPeriod: String, timezone: String) {
            // Temperatures and time zone are upper-cased with the device locale; bestPeriod is
            // shown as given.
            temperaturesView?.text = temperatures.toUpperCase(Locale.getDefault())
            bestPeriodView?.text = bestPeriod
            timezoneView?.text = timezone.toUpperCase(Locale.getDefault())
        }
    }

    class ArticleImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView = view.findViewById<ImageView>(R.id.ui_iv_image_top)
        private val cityView = view.findViewById<TextView>(R.id.ui_article_city)
        private val countryView = view.findViewById<TextView>(R.id.ui_article_country)
        private val exitButton = view.findViewById<Button>(R.id.ui_bt_exit_article)

        /**
         * The header image comes from LanguageHelper.findLevelImage, using the city's level and
         * the fixed string "beginner". The city name gets a trailing comma, so Paris and France
         * read "Paris," followed by "France".
         */
        fun bind(context: Context, articleCity: City) {
            val lang = Language.toLanguageCode(articleCity.targetLanguage)
            val imageName = LanguageHelper.findLevelImage(context, lang, "beginner", articleCity.level)

            Glide.with(context)
                .load(imageName)
                .centerCrop()
                .into(imageView)

            cityView?.apply { text = "${articleCity.city},"}
            countryView?.apply {text = articleCity.country}
        }

        /**
         * Exposed so the adapter can wire the exit tap to its ClickListener.
         */
        fun getExitButton(): Button? {
            return exitButton
        }
    }

    class AnecdoteImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView = view.findViewById<ImageView>(R.id.ui_iv_image_top)
        private val exitButton = view.findViewById<Button>(R.id.ui_bt_exit_article)
        private val exitImageView = view.findViewById<ImageView>(R.id.ui_iv_exit_article)

        /**
         * The image is chosen from the lesson's level and its position within that level.
         * dontAnimate disables Glide's transition when the image appears.
         */
        fun bind(context: Context, articleAnecdote: Lesson) {
            val lang = Language.toLanguageCode(articleAnecdote.targetLanguage)
            val imageName = LanguageHelper.findLessonImage(context, lang, articleAnecdote.level, articleAnecdote.positionInLevel)

            Glide.with(context)
                .load(imageName)
                .centerCrop()
                .dontAnimate()
                .into(imageView)
        }

        fun getExitButton(): Button? {
            return exitButton
        }
    }

    class AnecdoteHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView = view.findViewById<TextView>(R.id.ui_tv_title_anecdote)
        private val bodyView = view.findViewById<TextView>(R.id.ui_tv_body_anecdote)

        /**
         * The title is parsed as legacy-mode HTML so inline markup renders, while the body is
         * shown as plain text.
         */
        fun bind(title: String, body: String) {
            titleView?.apply {
                text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            bodyView?.apply {
                text = body
            }
        }
    }

    class FeatureHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView: TextView? = view.findViewById(R.id.ui_tv_title_unit)
        private val bodyView: TextView? = view.findViewById(R.id.ui_tv_body)

        fun bind(title: String, body: String) {
            titleView?.text = title
            bodyView?.text = body
        }
    }

    class PlaceFirstHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val typeView: TextView? = view.findViewById(R.id.ui_tv_type)
        private val titleView: TextView? = view.findViewById(R.id.ui_tv_title_unit)
        private val bodyView: TextView? = view.findViewById(R.id.ui_tv_body)
        private val placeImageView = view.findViewById<ImageView>(R.id.ui_iv_place)

        /**
         * Text fields are set first; the image is found by name, trying a bundled drawable before
         * a downloaded file. For a language code fr and level 3, the name is fr_lvl3_card_002,
         * since the last digit is fixed at 2.
         */
        fun bind(context: Context, targetLang: String, level: Int, type: String, title: String, body: String) {
            typeView?.text = type
            titleView?.text = title
            bodyView?.text = body

            val lang = Language.toLanguageCode(targetLang)

            val imageUrl: Uri?
            val imageName = "%s_lvl%d_card_00%d".format(lang, level, 2)

            // Bundled drawable first, downloaded image as fallback
            var drawableId = LanguageHelper.findDrawableId(context, imageName)
            // With no bundled drawable, the card looks for fr_lvl3_card_002.jpg in the app-private
            // images directory. It uses the file only if it exists.
            if (drawableId == null) {
                val folder = context.getDir("images", Context.MODE_PRIVATE)
                val fileName = File(folder, "$imageName.jpg")
                imageUrl = (if (fileName.exists()) Uri.fromFile(fileName) else null)
            } else {
                imageUrl = null
            }

            // When neither source is found, the image view is not touched and keeps whatever it
            // showed before.
            if ((drawableId != null) or (imageUrl != null)) {
                // The dimension is in pixels and is truncated to Int for RoundedCorners.
                // CenterCrop runs first, so the corners are rounded on the cropped image.
                val cornerRadius: Float = context.resources.getDimension(R.dimen.cornerRadiusImage)
                if (drawableId != null) {
                    Glide.with(context)
                        .load(drawableId)
                        .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                        .into(placeImageView)
                }

                // Only one of these two loads can run, because imageUrl is forced to null whenever
                // drawableId was found.
                if (imageUrl != null) {
                    Glide.with(context)
                        .load(imageUrl)
                        .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                        .into(placeImageView)
                }
            }
        }
    }

    class PlaceHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val typeView: TextView? = view.findViewById(R.id.ui_tv_type)
        private val titleView: TextView? = view.findViewById(R.id.ui_tv_title_unit)
        private val bodyView: TextView? = view.findViewById(R.id.ui_tv_body)
        private val placeImageView = view.findViewById<ImageView>(R.id.ui_iv_place)

        /**
         * Same lookup as PlaceFirstHolder, except the card number is fixed at 3, giving names like
         * fr_lvl3_card_003.
         */
        fun bind(context: Context, targetLang: String, level: Int, type: String, title: String, body: String) {
            typeView?.text = type
            titleView?.text = title
            bodyView?.text = body

            val lang = Language.toLanguageCode(targetLang)

            val imageUrl: Uri?
            val imageName = "%s_lvl%d_card_00%d".format(lang, level, 3)

            var drawableId = LanguageHelper.findDrawableId(context, imageName)
            if (drawableId == null) {
                val folder = context.getDir("images", Context.MODE_PRIVATE)
                val fileName = File(folder, "$imageName.jpg")
                imageUrl = (if (fileName.exists()) Uri.fromFile(fileName) else null)
            } else {
                imageUrl = null
            }

            // Without either image source, the previous image stays in the view.
            if ((drawableId != null) or (imageUrl != null)) {
                val cornerRadius = context.resources.getDimension(R.dimen.cornerRadiusImage)
                if (drawableId != null) {
                    Glide.with(context)
                        .load(drawableId)
                        .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                        .into(placeImageView)
                }

                if (imageUrl != null) {
                    Glide.with(context)
                        .load(imageUrl)
                        .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                        .into(placeImageView)
                }
            }
        }
    }

    class CityAnecdoteHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val typeView: TextView? = view.findViewById(R.id.ui_tv_type)
        private val bodyView: TextView? = view.findViewById(R.id.ui_tv_body)

        /**
         * The city's anecdote label goes into the type view and its text into the body.
         */
        fun bind(type: String, body: String) {
            typeView?.text = type
            bodyView?.text = body
        }
    }

    /**
     * A single argument-less callback, fired by the exit button of whichever header row is
     * showing.
     */
    interface ClickListener {
        fun onClick()
    }
}
