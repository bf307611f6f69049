/*
 * Shows a fixed eight-row detail page about kids' online classes in a RecyclerView, with every
 * text, price and image written into the code rather than passed in. getItemViewType maps each
 * position to a view-type constant, onCreateViewHolder inflates the matching layout and holder,
 * and onBindViewHolder casts the holder back by the same position and fills it. Image rows look up
 * a drawable by name through LanguageHelper and let Glide load it center-cropped with rounded
 * corners. Taps on the exit button and on the offers buttons go to the ArticleClickListener given
 * to setClickListener, if one was set.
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
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.jalranix.app_fr.R

class ArticleDetailAdapter2(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Callbacks for the host: onExitClicked comes from the exit button in row 0, and
     * onOffersClicked from the offers button in rows 4 and 7.
     */
    interface ArticleClickListener {
        fun onExitClicked()
        fun onOffersClicked()

    }
    /**
     * Stays null until setClickListener is called, and while it is null button taps do nothing.
     */
    private var clickListener: ArticleClickListener? = null
    fun setClickListener(clickListener: ArticleClickListener) { this.clickListener = clickListener }

    /**
     * View-type ids returned by getItemViewType and compared in onCreateViewHolder; they only need
     * to be distinct, and imageType is also the layout used for any value no branch matches.
     */
    private val imageType = 0
    private val contactType = 1
    private val particularityType = 10
    private val featureType = 11
    private val placeType = 13
    private val placeFirstType = 12
    private val anecdoteType = 14



    /**
     * Holds body and type text views for the anecdote layout; it has no bind method, so it shows
     * only what the layout itself contains.
     */
    class AnecdoteHolder(root: View): RecyclerView.ViewHolder(root) {

        private val bodyView: TextView? = root.findViewById(R.id.ui_tv_body)
        private val typeView: TextView? = root.findViewById(R.id.ui_tv_type)


    }


    /**
     * Row for the contact layout; offersButton is public so the adapter can attach onOffersClick
     * to it.
     */
    class ContactHolder(root: View): RecyclerView.ViewHolder(root) {

        val offersButton: Button? = root.findViewById(R.id.ui_bt_to_offers2)


    }

    class TitleHolder(root: View): RecyclerView.ViewHolder(root) {

        private val titleView: TextView? = root.findViewById(R.id.ui_tv_title_top)
        private val subtitleView: TextView? = root.findViewById(R.id.ui_tv_title_top_p2)



        /**
         * Writes a fixed English title and subtitle; the safe calls skip either view if its id is
         * not in the layout.
         */
        fun bind(context: Context) {

            titleView?.text = "Online classes"
            subtitleView?.text = "for kids"


        }}



    /**
     * Header row that hides the city and country labels and shows a fixed drawable; exitButton is
     * public so the adapter can attach the exit click.
     */
    class ImageHolder(root: View): RecyclerView.ViewHolder(root) {


        private val image: ImageView? = root.findViewById(R.id.ui_iv_image_top)
        private val city: TextView? = root.findViewById(R.id.ui_article_city)
        private val country: TextView? = root.findViewById(R.id.ui_article_country)
        val exitButton: Button? = root.findViewById(R.id.ui_bt_exit_article)






        fun bind(context: Context) {

            city?.visibility = View.GONE
            country?.visibility = View.GONE


            // Looks up the drawable by resource name; a null result skips Glide and leaves the
            // image view as it was.
            val drawableId = LanguageHelper.findDrawableId(context, "kids_description_image")
            if (drawableId != null) {

                // getDimension returns pixels as a Float and toInt truncates it, so 12.75 px gives
                // a 12 px corner radius; CenterCrop runs before RoundedCorners, so the corners are
                // cut on the cropped bitmap.
                val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

                // The layout must contain ui_iv_image_top, because image!! throws
                // NullPointerException when the view was not found.
                Glide
                    .with(context)
                    .load(drawableId)
                    .transform(CenterCrop(), RoundedCorners(radius.toInt()))
                    .into(image!!)
            }



        }





    }

    /**
     * Has the same type, title, body and image fields as PlaceFirstHolder, but no place heading
     * and a different drawable.
     */
    class PlaceHolder(root: View): RecyclerView.ViewHolder(root) {

        private val typeView: TextView? = root.findViewById(R.id.ui_tv_type)
        private val titleView: TextView? = root.findViewById(R.id.ui_tv_title_unit)
        private val bodyView: TextView? = root.findViewById(R.id.ui_tv_body)
        private val placeImage: ImageView? = root.findViewById(R.id.ui_iv_place)



        /**
         * type goes to the small label, title to the headline and body to the paragraph; the
         * adapter passes a bullet feature text as type.
         */
        fun bind(context: Context, type:String, title:String, body:String) {



            typeView?.text = type
            titleView?.text = title
            bodyView?.text = body


            val drawableId = LanguageHelper.findDrawableId(context, "kids_success")
            if (drawableId != null) {

                val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

                Glide
                    .with(context)
                    .load(drawableId)
                    .transform(CenterCrop(), RoundedCorners(radius.toInt()))
                    .into(placeImage!!)
            }



        }


    }

    /**
     * First place-style row; it adds a fixed two-part heading above the type, title, body and
     * image fields.
     */
    class PlaceFirstHolder(root: View): RecyclerView.ViewHolder(root) {

        private val typeView: TextView? = root.findViewById(R.id.ui_tv_type)
        private val titleView: TextView? = root.findViewById(R.id.ui_tv_title_unit)
        private val bodyView: TextView? = root.findViewById(R.id.ui_tv_body)
        private val placeImage: ImageView? = root.findViewById(R.id.ui_iv_place)
        private val placeTitleView: TextView? = root.findViewById(R.id.ui_tv_title_place)
        private val placeSubtitleView: TextView? = root.findViewById(R.id.ui_tv_title_place_p2)




        fun bind(context: Context, type:String, title:String, body:String) {

            placeTitleView?.text = "Class"
            placeSubtitleView?.text = "Details"

            typeView?.text = type
            titleView?.text = title
            bodyView?.text = body


            val drawableId = LanguageHelper.findDrawableId(context, "kids_four")
            if (drawableId != null) {

                val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

                Glide
                    .with(context)
                    .load(drawableId)
                    .transform(CenterCrop(), RoundedCorners(radius.toInt()))
                    .into(placeImage!!)
            }



        }


    }


    /**
     * Text-only row; title and body are set straight from the arguments.
     */
    class FeatureHolder(root: View): RecyclerView.ViewHolder(root) {

        private val titleView: TextView? = root.findViewById(R.id.ui_tv_title_unit)
        private val bodyView: TextView? = root.findViewById(R.id.ui_tv_body)



        fun bind(title:String, body:String) {

            titleView?.text = title
            bodyView?.text = body

        }


    }



    /**
     * Turn View clicks into listener callbacks; the clicked view is not read, and a click is
     * dropped when no listener is set.
     */
    private fun onExitClick(view: View) {  clickListener?.onExitClicked() }
    private fun onOffersClick(view: View) { clickListener?.onOffersClicked() }


    /**
     * Fixed layout: 0 header image, 1 title, 2 and 3 features, 4 and 7 contact, 5 first place, 6
     * place. onBindViewHolder casts by the same positions, so changing one mapping without the
     * other throws ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> imageType
            1 -> particularityType
            2 -> featureType
            3 -> featureType
            4 -> contactType
            5 -> placeFirstType
            6 -> placeType
            7 -> contactType
            else -> imageType
        }
    }
    /**
     * Must match the eight positions handled in getItemViewType and onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return 8
    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the view to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == imageType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_article_image, parent, false)
            ImageHolder(view)
        } else if (viewType == particularityType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_article_particularity, parent, false)
            TitleHolder(view)
        } else if (viewType == contactType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_school_contact, parent, false)
            ContactHolder(view)
        } else if (viewType == featureType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_article_feature, parent, false)
            FeatureHolder(view)
        } else if (viewType == placeType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_article_place, parent, false)
            PlaceHolder(view)
        }  else if (viewType == placeFirstType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_article_place_first, parent, false)
            PlaceFirstHolder(view)
        } else if (viewType == anecdoteType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_article_city_anecdote, parent, false)
            AnecdoteHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_article_image, parent, false)
            ImageHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Both arrays are built again on each bind, and descriptions[i] pairs with
        // featureTexts[i].
        val descriptions = arrayOf(

            "Language education at a young age develops the brain in a great manner. 40 minutes is the perfect time for maximum concentration of your kid.",

            "Our teachers are animated, energetic, friendly, smiling, kind and most importantly they speak a perfect english. Learning at a young age has to be fun but also effecitve, that's what we do." ,
            "We believe that energy comes from interaction and that tiny groups are better than one-on-one classes that can be stressful for the kid.",
                    "Our mission is to bring success to every child so that he can build up his confidence")



        val featureTexts = arrayOf("• 40 minutes of English", "• Fun & Effective", "• NUMBER OF KIDS", "• PRICE PER CLASS")
        // For example, position 5 casts to PlaceFirstHolder and binds featureTexts[2] as type, a
        // fixed kid count as title and descriptions[2] as body. Click listeners are set again on
        // every bind, which replaces any listener left from an item the holder showed before.
        when (position) {
            0 -> { val vh = holder as ImageHolder; vh.bind(context); vh.exitButton?.setOnClickListener(this::onExitClick) }
            1 -> { val vh = holder as TitleHolder; vh.bind(context) }
            2 -> { val vh = holder as FeatureHolder; vh.bind(featureTexts[0], descriptions[0]) }
            4 -> { val vh = holder as ContactHolder; vh.offersButton?.setOnClickListener(this::onOffersClick) }
            3 -> { val vh = holder as FeatureHolder; vh.bind(featureTexts[1], descriptions[1]) }
            5 -> { val vh = holder as PlaceFirstHolder; vh.bind(context, featureTexts[2], "4 kids maximum", descriptions[2]) }
            6 -> { val vh = holder as PlaceHolder; vh.bind(context, featureTexts[3], "14,90$", descriptions[3])}
            7 -> { val vh = holder as ContactHolder; vh.offersButton?.setOnClickListener(this::onOffersClick) }
        }

    }

}
