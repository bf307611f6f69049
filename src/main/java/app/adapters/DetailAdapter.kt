/*
 * Fills a RecyclerView with a fixed eight-row detail page whose texts and image names are written
 * into the code rather than passed in. getItemViewType maps each position to a view-type constant,
 * onCreateViewHolder turns that constant into a layout and matching holder, and onBindViewHolder
 * casts the holder back by position and fills it, so these three position tables must stay in
 * step. Taps on the header's exit button and on the two contact rows' buttons are passed to the
 * OnDetailClickListener given to setClickListener. Images are drawables looked up by name through
 * LanguageHelper and loaded with Glide.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.jalranix.app_fr.R
import app.progress.LanguageHelper

class DetailAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View-type constants must all differ, because onCreateViewHolder picks a layout by matching
     * against them in order and the first equal branch wins.
     */
    private val viewTypeContact = 1
    private val viewTypeContactEnd = 2
    private var viewTypeImage = 0
    private val viewTypeParticularity = 10
    private val viewTypeFeature = 11
    private val viewTypePlaceFirst = 12
    private val viewTypePlace = 13
    private val viewTypeAnecdote = 14

    /**
     * Stays null until setClickListener is called, and every call goes through ?., so taps before
     * then do nothing.
     */
    private var clickListener: OnDetailClickListener? = null

    /**
     * onPrimaryAction comes from the header row's exit button. onSecondaryAction comes from the
     * button in either contact row, positions 4 and 7.
     */
    interface OnDetailClickListener {
        fun onPrimaryAction()
        fun onSecondaryAction()
    }

    /**
     * Replaces any earlier listener. The click lambdas read this field when the tap happens, not
     * when the row is bound, so rows already on screen use the new listener.
     */
    fun setClickListener(listener: OnDetailClickListener) {
        this.clickListener = listener
    }

    /**
     * The count is fixed at 8, matching positions 0 to 7. A larger count would send extra rows to
     * the image type through getItemViewType's else branch, and onBindViewHolder's empty else
     * branch would leave them unfilled.
     */
    override fun getItemCount(): Int {
        return 8
    }

    /**
     * Positions 2 and 3 share the feature type, so one recycled holder may show either. Positions
     * 4 and 7 use different layouts but the same ContactHolder class.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> viewTypeImage
            1 -> viewTypeParticularity
            2 -> viewTypeFeature
            3 -> viewTypeFeature
            4 -> viewTypeContact
            5 -> viewTypePlaceFirst
            6 -> viewTypePlace
            7 -> viewTypeContactEnd
            else -> viewTypeImage
        }
    }

    /**
     * Both arrays are rebuilt on each bind and paired by index. Position 2 uses entry 0 of each, 3
     * uses entry 1, 5 uses entry 2 and 6 uses entry 3.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val headerList = arrayOf(
            "Our classes are designed to make you progress fast. Our goal is to make you speak as much as possible and give you the right structures and expressions to do so",
            "Our teachers are animated, energetic, friendly, smiling, kind and most importantly they speak a perfect english.",
            "We believe that energy comes from interaction and that tiny groups are better than one-on-one classes, that way you can practice more and get real feedback",
            "Our mission is to make languages accessible to anyone. Giving people reasons to get better and learn all life long.")
        val titleList = arrayOf(
            "\u2022 45 minutes of English",
            "\u2022 Fun & Effective",
            "\u2022 SMALL GROUP CLASS",
            "\u2022 AFFORDABLE")

        // Each cast assumes the holder was created for the view type that getItemViewType gives
        // this position. Changing one table without the other throws ClassCastException here.
        when(position){
            0 -> {
                val imageHolder = holder as ImageHolder
                imageHolder.bind(context)
                // If the layout has no exit button, the lookup gave null and no listener is
                // attached.
                imageHolder.exitButton?.setOnClickListener {
                    clickListener?.onPrimaryAction()
                }
            }
            1 -> {
                val titleHolder = holder as TitleHolder
                titleHolder.bind(context)
            }
            2 -> {
                val featureHolder = (holder as FeatureHolder)
                featureHolder.bind(titleList[0], headerList[0])
            }
            3 -> {
                val featureHolder = (holder as FeatureHolder)
                featureHolder.bind(titleList[1], headerList[1])
            }
            4 -> {
                val contactHolder = (holder as ContactHolder)
                // setOnClickListener replaces the listener from any earlier bind of a reused
                // holder, so repeated binds never stack handlers.
                contactHolder.offersButton?.setOnClickListener {
                    clickListener?.onSecondaryAction()
                }
            }
            5 -> {
                val placeFirstHolder = (holder as PlaceFirstHolder)
                // Arguments go in parameter order. The type field gets the bullet title, the title
                // field gets the fixed count text and the body gets headerList[2].
                placeFirstHolder.bind(context, titleList[2], "4 learners maximum", headerList[2])
            }
            6 -> {
                val placeHolder = (holder as PlaceHolder)
                placeHolder.bind(context, titleList[3], "14,90$", headerList[3])
            }
            7 -> {
                val contactHolder = (holder as ContactHolder)
                contactHolder.offersButton?.setOnClickListener {
                    clickListener?.onSecondaryAction()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. The else
     * branch gives any unmatched type the image layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            viewTypeImage -> {
                val view = inflater.inflate(R.layout.cell_detail_article_image, parent, false)
                return ImageHolder(view)
            }
            viewTypeParticularity -> {
                val view = inflater.inflate(R.layout.cell_detail_article_particularity, parent, false)
                return TitleHolder(view)
            }
            viewTypeContact -> {
                val view = inflater.inflate(R.layout.cell_detail_school_contact, parent, false)
                return ContactHolder(view)
            }
            viewTypeContactEnd -> {
                val view = inflater.inflate(R.layout.cell_detail_school_contact_end, parent, false)
                return ContactHolder(view)
            }
            viewTypeFeature -> {
                val view = inflater.inflate(R.layout.cell_detail_article_feature, parent, false)
                return FeatureHolder(view)
            }
            viewTypePlace -> {
                val view = inflater.inflate(R.layout.cell_detail_article_place, parent, false)
                return PlaceHolder(view)
            }
            viewTypePlaceFirst -> {
                val view = inflater.inflate(R.layout.cell_detail_article_place_first, parent, false)
                return PlaceFirstHolder(view)
            }
            viewTypeAnecdote -> {
                val view = inflater.inflate(R.layout.cell_detail_article_city_anecdote, parent, false)
                return AnecdoteHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.cell_detail_article_image, parent, false)
                return ImageHolder(view)
            }
        }
    }

    /**
     * bind ignores its context and always writes the same two fixed words.
     */
    class TitleHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var titleText: TextView? = null
        private var subtitleText: TextView? = null

        init {
            titleText = v.findViewById<TextView>(R.id.ui_tv_title_top)
            subtitleText = v.findViewById<TextView>(R.id.ui_tv_title_top_p2)
        }

        fun bind(context: Context){
            titleText?.text = "Online"
            subtitleText?.text = "classes"
        }
    }

    /**
     * exitButton can be read outside the class so the adapter can attach a listener, but only init
     * assigns it.
     */
    class ImageHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var imageTop: ImageView? = null
        private var cityText: TextView? = null
        private var countryText: TextView? = null
        var exitButton: Button? = null
            private set

        init {
            imageTop = v.findViewById<ImageView>(R.id.ui_iv_image_top)
            cityText = v.findViewById<TextView>(R.id.ui_article_city)
            countryText = v.findViewById<TextView>(R.id.ui_article_country)
            exitButton = v.findViewById<Button>(R.id.ui_bt_exit_article)
        }

        /**
         * GONE hides the city and country views and removes the space they take. If findDrawableId
         * returns null, nothing is loaded and the image view keeps its current content.
         */
        fun bind(context: Context){
            cityText?.visibility = View.GONE
            countryText?.visibility = View.GONE

            val resId = LanguageHelper.findDrawableId(context, "online_class_top")
            if (resId != null) {
                val resources = context.resources
                // getDimension returns pixels as a float and toInt truncates, so 12.75 px becomes
                // a 12 px radius. CenterCrop runs first, so the corners are cut from the already
                // cropped image.
                val cornerRadius = resources.getDimension(R.dimen.cornerRadiusImage)
                Glide.with(context)
                    .load(resId)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                    .into(imageTop!!)
            }
        }
    }

    /**
     * Both fields are set on every bind, so a recycled holder at position 2 or 3 never shows the
     * other row's text.
     */
    class FeatureHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var titleText: TextView? = null
        private var bodyText: TextView? = null

        init {
            titleText = v.findViewById<TextView>(R.id.ui_tv_title_unit)
            bodyText = v.findViewById<TextView>(R.id.ui_tv_body)
        }

        fun bind(currentTitle: String, currentBody: String){

            titleText?.text = currentTitle
            bodyText?.text = currentBody
        }
    }

    /**
     * One class serves both contact layouts, so each must contain ui_bt_to_offers2. Otherwise
     * offersButton stays null and the tap is never wired.
     */
    class ContactHolder(v: View) : RecyclerView.ViewHolder(v) {
        var offersButton: Button? = null
            private set

        init {
            offersButton = v.findViewById<Button>(R.id.ui_bt_to_offers2)
        }
    }

    /**
     * Like PlaceHolder, but it also fixes two heading views to "Class" and "Details" and loads a
     * different drawable.
     */
    class PlaceFirstHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var typeText: TextView? = null
        private var titleText: TextView? = null
        private var bodyText: TextView? = null
        private var placeText: TextView? = null
        private var placeP2Text: TextView? = null
        private var placeImage: ImageView? = null

        init {
            typeText = v.findViewById<TextView>(R.id.ui_tv_type)
            titleText = v.findViewById<TextView>(R.id.ui_tv_title_unit)
            bodyText = v.findViewById<TextView>(R.id.ui_tv_body)
            placeImage = v.findViewById<ImageView>(R.id.ui_iv_place)
            placeText = v.findViewById<TextView>(R.id.ui_tv_title_place)
            placeP2Text = v.findViewById<TextView>(R.id.ui_tv_title_place_p2)
        }

        fun bind(context: Context, currentType: String, currentTitle: String, currentBody: String){

            // The two heading texts are constants and do not depend on the bind arguments.
            placeText?.text = "Class"
            placeP2Text?.text = "Details"
            typeText?.text = currentType
            titleText?.text = currentTitle
            bodyText?.text = currentBody

            val resId = LanguageHelper.findDrawableId(context, "online_class_number")
            if (resId != null) {
                val resources = context.resources
                val cornerRadius = resources.getDimension(R.dimen.cornerRadiusImage)
                Glide.with(context)
                    .load(resId)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                    .into(placeImage!!)
            }
        }
    }

    /**
     * Shows a type, title and body beside a rounded, center-cropped image. Position 6 passes the
     * price text as the title.
     */
    class PlaceHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var typeText: TextView? = null
        private var titleText: TextView? = null
        private var bodyText: TextView? = null
        private var placeImage: ImageView? = null

        init {
            typeText = v.findViewById<TextView>(R.id.ui_tv_type)
            titleText = v.findViewById<TextView>(R.id.ui_tv_title_unit)
            bodyText = v.findViewById<TextView>(R.id.ui_tv_body)
            placeImage = v.findViewById<ImageView>(R.id.ui_iv_place)
        }

        fun bind(context: Context, currentType: String, currentTitle: String, currentBody: String){
            typeText?.text = currentType
            titleText?.text = currentTitle
            bodyText?.text = currentBody

            val resId = LanguageHelper.findDrawableId(context, "online_class_price")
            if (resId != null) {
                val resources = context.resources
                val cornerRadius = resources.getDimension(R.dimen.cornerRadiusImage)
                Glide.with(context)
                    .load(resId)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                    .into(placeImage!!)
            }
        }
    }

    /**
     * Finds its type and body views in init but has no bind method, so they keep whatever text the
     * layout gives them.
     */
    class AnecdoteHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var typeText: TextView? = null
        private var bodyText: TextView? = null

        init {
            typeText = v.findViewById<TextView>(R.id.ui_tv_type)
            bodyText = v.findViewById<TextView>(R.id.ui_tv_body)
        }
    }
}
