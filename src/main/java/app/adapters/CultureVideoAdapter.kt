/*
 * Fills a RecyclerView with one header row followed by one card per entry of a JSON array of
 * videos. getItemViewType marks position 0 as the header. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it, reading array entry position - 1, so adapter positions
 * are always one ahead of array indices. Taps on the header's back button or on a card play a
 * blink animation and are passed to the listener given to setClickListener. Without a listener the
 * blink still runs but nothing is notified.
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
import app.model.Language
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import org.json.JSONArray
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.util.Locale

/**
 * Each object in videoJSONArray must hold string keys "title", "partner" and "linkURL"; org.json's
 * getString throws JSONException when a key is missing.
 */
class CultureVideoAdapter(private val context: Context,
                          private val languageId: Int,
                          private val languageLevel: String,
                          private val oCurLanguageSystem: Language,
                          private val curCity: String,
                          private val videoJSONArray: JSONArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Values returned by getItemViewType and compared in onCreateViewHolder to choose the header
     * or card layout.
     */
    private val viewTypeTop = 0
    private val viewTypeVideo = 1

    /**
     * Stays null until setClickListener is called, so taps before then only animate.
     */
    private var clickListener: CultureClickListener? = null


    /**
     * Callbacks for the two tappable parts: the header's back button and each video card.
     */
    interface CultureClickListener {
        fun onTopClick()
        fun onVideoClick(link: String)
    }

    fun setClickListener(_clickListener: CultureClickListener) {
        this.clickListener = _clickListener
    }

    /**
     * The blink runs on the tapped view before the listener is notified.
     */
    private fun onTopButtonClick(view: View) {
        val blinkAnimation = AnimationUtils.loadAnimation(this.context, R.anim.blink)
        view.startAnimation(blinkAnimation)
        this.clickListener?.onTopClick()
    }

    /**
     * The link is read when the card is tapped, not when it is bound; adapter position 3 reads
     * array index 2.
     */
    private fun onVideoCardClick(position: Int, view: View) {
        val videoJsonObject = this.videoJSONArray.getJSONObject(position - 1)
        val linkURL: String = videoJsonObject.getString("linkURL")
        val blinkAnimation = AnimationUtils.loadAnimation(this.context, R.anim.blink)
        view.startAnimation(blinkAnimation)
        this.clickListener?.onVideoClick(linkURL)
    }

    // One header row followed by one row per video
    override fun getItemCount(): Int {
        // An empty array still returns 1, so the header is always shown.
        return this.videoJSONArray.length() + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) this.viewTypeTop else this.viewTypeVideo
    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val topHolder: TopViewHolder = holder as TopViewHolder
            topHolder.bind(this.context, this.languageId, this.oCurLanguageSystem, this.languageLevel, this.curCity)
            // Holders are recycled, so the listener is set again on every bind and replaces any
            // earlier one.
            topHolder.backButton?.setOnClickListener { view -> this.onTopButtonClick(view) }
        }
        else {
            val videoHolder: VideoViewHolder = holder as VideoViewHolder
            val videoJsonObject = this.videoJSONArray.getJSONObject(position - 1)
            val videoTitle = videoJsonObject.getString("title")
            val partner = videoJsonObject.getString("partner")
            // The adapter position is passed as the displayed index, so the first video shows "1."
            // because the header takes position 0.
            videoHolder.bind(position, videoTitle, partner)
            // The lambda keeps the position from this bind and uses it later to look up the link.
            videoHolder.itemView.setOnClickListener { view -> this.onVideoCardClick(position, view) }
        }
    }


    /**
     * Any view type other than the header gets a video card holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder : RecyclerView.ViewHolder?

        if (viewType == this.viewTypeTop) {
            viewHolder = TopViewHolder(inflater.inflate(R.layout.cell_culture_top, parent, false))
        } else if (viewType == this.viewTypeVideo) {
            viewHolder = VideoViewHolder(inflater.inflate(R.layout.cell_culture_video_card, parent, false))
        } else {
            viewHolder = VideoViewHolder(inflater.inflate(R.layout.cell_culture_video_card, parent, false))
        }

        return viewHolder
    }


    /**
     * Views are looked up once per inflated header; each may be null if the layout lacks that id.
     */
    class TopViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val levelImage: ImageView? = view.findViewById(R.id.ui_level_image)
        private val titleView: TextView? = view.findViewById(R.id.ui_tv_culture_title)
        private val subtitleView: TextView? = view.findViewById(R.id.ui_tv_culture_subtitle)
        val backButton: Button? = view.findViewById(R.id.ui_bt_back_from_certif)

        fun bind(context: Context, languageId: Int, oCurLanguageSystem: Language, languageLevel: String, curCity: String) {
            val levelImageName = LanguageHelper.findLevelImage(context, oCurLanguageSystem.targetCode, languageLevel, languageId)
            // Glide loads whatever findLevelImage returns, center-cropped into the level image.
            Glide.with(context).load(levelImageName).transform(CenterCrop()).into(this.levelImage!!)
            this.titleView?.text = "Cultural Videos"
            // capitalize with Locale.ROOT upper-cases only the first character, so "paris" shows
            // as "Paris".
            this.subtitleView?.text = curCity.capitalize(Locale.ROOT)
        }
    }


    /**
     * Card holder; the lock overlay is looked up so it can be hidden on each bind.
     */
    class VideoViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val titleView: TextView? = view.findViewById(R.id.ui_tv_card_title)
        private val subtitleView: TextView? = view.findViewById(R.id.ui_tv_card_subtitle)
        private val lockFilter: FrameLayout? = view.findViewById(R.id.ui_card_lock_filter)
        private val indexView: TextView? = view.findViewById(R.id.ui_tv_card_index)

        fun bind(index: Int, videoTitle: String, author: String) {
            this.titleView?.text = videoTitle
            this.subtitleView?.text = author
            this.indexView?.text = "${index}."
            // Hidden on every bind, so a recycled card never shows the lock overlay.
            this.lockFilter?.visibility = View.GONE
        }
    }
}
