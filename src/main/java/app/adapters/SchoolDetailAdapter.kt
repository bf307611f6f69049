/*
 * Builds a fixed twelve-row detail page for one school from hard-coded French texts and drawable
 * names. Apart from the Context, nothing is passed in. getItemViewType maps each position to a
 * view-type number, onCreateViewHolder maps that number to a layout and holder class, and
 * onBindViewHolder casts the holder back to that class and fills it. The three methods must agree,
 * or a cast throws ClassCastException. Images go through Glide with a cropped, rounded-corner
 * transform.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.jalranix.app_fr.R

class SchoolDetailAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ImageHolder(v : View) : RecyclerView.ViewHolder(v) {
        private var imageView: ImageView? = v.findViewById(R.id.ui_iv_image_top)
        /**
         * The drawable is looked up by name. When findDrawableId gives null, nothing is loaded and
         * a recycled view keeps its previous image. getDimension returns pixels and toInt
         * truncates them, so 12.6 becomes 12. The !! throws NullPointerException if the layout
         * lacks ui_iv_image_top.
         */
        fun bind(context: Context) {
            val imageId = LanguageHelper.findDrawableId(context, "campus_essec")
            if (imageId != null) {
                val cornerRadius = context.resources.getDimension(R.dimen.cornerRadiusImage)

                // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped
                // image. In the other order the crop could cut the rounding away.
                Glide
                    .with(context)
                    .load(imageId)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                    .into(imageView!!)
            }
        }
    }

    class ParticularityHolder(v : View) : RecyclerView.ViewHolder(v) {
        private var cityView: TextView? = v.findViewById(R.id.ui_tv_temperatures)
        private var studentsView: TextView? = v.findViewById(R.id.ui_tv_best_period)
        private var seatsView: TextView? = v.findViewById(R.id.ui_tv_timezone)
        private var campusLabelView: TextView? = v.findViewById(R.id.tv_temps)
        private var studentCountLabelView: TextView? = v.findViewById(R.id.tv_bestperiod)
        private var seatsLabelView: TextView? = v.findViewById(R.id.tv_timezone)

        /**
         * Every label and value is constant, and each newline splits it over two lines. Nothing
         * depends on position.
         */
        fun bind(context: Context) {
            campusLabelView?.text = "Lieu du\n campus"
            cityView?.text = "Paris,\nFrance"
            studentCountLabelView?.text = "Nombre\nd'élèves"
            studentsView?.text = "10000\nElèves"
            seatsLabelView?.text = "Places\nDisponibles"
            seatsView?.text = "400\nPlaces"
        }
    }

    class FeatureHolder(v : View) : RecyclerView.ViewHolder(v) {
        private var titleView: TextView? = v.findViewById(R.id.ui_tv_title_unit)
        private var bodyView: TextView? = v.findViewById(R.id.ui_tv_body)

        /**
         * onBindViewHolder picks the title and body by position, using positions 3, 4 and 5.
         */
        fun bind(title: String, body: String) {
            titleView?.text = title
            bodyView?.text = body
        }
    }

    /**
     * This holder has no fields, and onBindViewHolder binds nothing for its type. The row shows
     * only what the cell_detail_school_contact layout itself contains.
     */
    class ContactHolder(v : View) : RecyclerView.ViewHolder(v) {

    }

    class PlaceFirstHolder(v : View) : RecyclerView.ViewHolder(v) {
        private var typeView: TextView? = v.findViewById(R.id.ui_tv_type)
        private var titleView: TextView? = v.findViewById(R.id.ui_tv_title_unit)
        private var bodyView: TextView? = v.findViewById(R.id.ui_tv_body)
        private var placeImageView: ImageView? = v.findViewById(R.id.ui_iv_place)

        /**
         * A null drawable id skips the Glide load and leaves the image view as it was. The !! on
         * placeImageView throws if the layout has no ui_iv_place.
         */
        fun bind(context: Context, type: String, title: String, body: String) {
            typeView?.text = type
            titleView?.text = title
            bodyView?.text = body

            val imageId = LanguageHelper.findDrawableId(context, "campus_essec")
            if (imageId != null) {
                val cornerRadius = context.resources.getDimension(R.dimen.cornerRadiusImage)

                Glide
                    .with(context)
                    .load(imageId)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                    .into(placeImageView!!)
            }
        }
    }

    class PlaceHolder(v : View) : RecyclerView.ViewHolder(v) {
        private var typeView: TextView? = v.findViewById(R.id.ui_tv_type)
        private var titleView: TextView? = v.findViewById(R.id.ui_tv_title_unit)
        private var bodyView: TextView? = v.findViewById(R.id.ui_tv_body)
        private var placeImageView: ImageView? = v.findViewById(R.id.ui_iv_place)

        /**
         * This differs from PlaceFirstHolder only in the drawable name and in the layout that
         * onCreateViewHolder inflates for it.
         */
        fun bind(context:Context, type: String, title: String, body: String) {
            typeView?.text = type
            titleView?.text = title
            bodyView?.text = body

            val imageId = LanguageHelper.findDrawableId(context, "klab_essec")
            if (imageId != null) {
                val cornerRadius = context.resources.getDimension(R.dimen.cornerRadiusImage)

                Glide
                    .with(context)
                    .load(imageId)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                    .into(placeImageView!!)
            }
        }
    }

    class AnecdoteHolder(v : View) : RecyclerView.ViewHolder(v) {
        private var typeView: TextView? = v.findViewById(R.id.ui_tv_type)
        private var bodyView: TextView? = v.findViewById(R.id.ui_tv_body)

        /**
         * Writes the type view and the body view. onBindViewHolder passes the event name as type.
         */
        fun bind(titleTop: String, type: String, body: String) {
            typeView?.text = type
            bodyView?.text = body
        }
    }

    /**
     * These numbers are compared in all three adapter methods. They must stay distinct because
     * both the when branches and the if chain stop at the first equal value.
     */
    private var imageViewType = 0
    private var contactViewType = 1
    private var particularityViewType = 10
    private var featureViewType = 11
    private var placeFirstViewType = 12
    private var placeViewType = 13
    private var anecdoteViewType = 14



    // Each row position has a fixed layout
    override fun getItemViewType(position: Int): Int {
        // Types by position: 0 image, 1 particularity, 3 to 5 features, 7 and 8 places, 10
        // anecdote. Positions 2, 6, 9 and 11 are contact rows between those groups.
        when (position) {
            0 -> return imageViewType
            1 -> return particularityViewType
            2,6,9,11 -> return contactViewType
            3,4,5 -> return featureViewType
            7 -> return placeFirstViewType
            8 -> return placeViewType
            10 -> return anecdoteViewType
        }

        // Positions not listed above fall back to the image type.
        return imageViewType
    }


    override fun getItemCount(): Int {
        // The count must cover every position that getItemViewType maps. Raising it adds image
        // rows, and lowering it drops the last rows.
        return 12
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The three feature bodies are rebuilt on every bind. texts[0] to texts[2] go to positions
        // 3 to 5.
        val texts = arrayOf("L'École supérieure des sciences économiques et commerciales (ESSEC) a été fondée en 1907 sous le nom d’Institut économique par Ferdinand Le Pelletier à Paris. Sa création s'inscrit dans la mouvance d'autres écoles de commerce privées créées sous tutelle catholique au début du xxe siècle : HEC Nord (qui deviendra l'Edhec) par l'Institut Catholique de Lille ou l'ESSCA par l'Institut Catholique d'Angers. La loi Falloux de 1854 a en effet permis l'essor de l'enseignement secondaire religieux. Le contexte difficile pour l'Église, qui est marquée par l'affaire Dreyfus (1895) et la loi de séparation de l'Église et de l'État (1905), la pousse à chercher à retrouver de l'influence en diffusant des valeurs morales dans le monde économique et en formant une nouvelle génération de dirigeants d’entreprises",
            "Les professeurs permanents de l’ESSEC sont dotés d’une forte expérience internationale en pédagogie, recherche et conseil. Ils veillent à la bonne conception des programmes et contribuent activement à l’animation des cycles de formation de l’ESSEC Executive Education. Rompu à l’art d’animer un groupe, le corps professoral allie savamment les concepts qui permettent une bonne prise de  recul et l’expérience du terrain qui garantit l’applicabilité des acquis du programme.",
            "L’association des diplômés de l’ESSEC regroupe une communauté de 46 000 anciens, avec 60 bureaux répartis à travers le monde. Outre les conseils d’orientation aux diplômés, l’Association offre un large éventail de services et organise des événements spéciaux dans le but de promouvoir l’image et le réseau planétaire de l’ESSEC")
        // Each branch casts to the holder that onCreateViewHolder made for the same type. For
        // example, position 7 gives type 12, the cell_detail_article_place_first layout and a
        // PlaceFirstHolder.
        when(getItemViewType(position))
        {
            imageViewType -> (holder as ImageHolder).bind(context)
            particularityViewType -> (holder as ParticularityHolder).bind(context)
            featureViewType -> {

                // The feature type covers three positions, so the position chooses the title and
                // text. Any other position mapped to this type would bind nothing.
                when(position) {
                    3 -> (holder as FeatureHolder).bind("• Reconnue", texts[0])
                    4 -> (holder as FeatureHolder).bind("• Elitiste", texts[1])
                    5 -> (holder as FeatureHolder).bind("• Réseau", texts[2])
                }

            }
            // Contact rows need no data.
            contactViewType -> { }
            // The category label comes from string resources, while the title and body are literal
            // text.
            placeFirstViewType -> {
                (holder as PlaceFirstHolder).bind(context, context.getString(R.string.article_places_category1), "Nouveau campus 2020", "Un programme ambitieux, de nombreuses visites du site et des rencontres passionnantes avec différents membres de la communauté ESSEC, nous ont fait partager la vision de l’opération Campus 2020 comme une invitation à travailler ensemble pour incarner l’esprit pionnier de l’école et ses valeurs cardinales : l’humanisme, l’innovation, la responsabilité, l’excellence et la diversité ")
            }
            placeViewType -> {
                (holder as PlaceHolder).bind(context, context.getString(R.string.article_places_category2), "Knowledge Lab", "Situé au cœur du campus de l’école à Cergy, le K-lab est un «lieu de production et de partage de la connaissance ouvert à toute la communauté: étudiants, professeurs, membres du staff et partenaires entreprises. Espace de créativité, de partage et d’apprentissage, le K-lab permettra à chacun de rencontrer l’expertise de l’ESSEC, de tester, développer, modéliser de nouvelles idées»." )
            }
            // The word_anecdote resource goes in as titleTop and the event name as type.
            anecdoteViewType -> {
                (holder as AnecdoteHolder).bind(context.getString(R.string.word_anecdote), "Les mardis de l'ESSEC", "Première tribune étudiante de France, Les Mardis de l’ESSEC organisent, depuis 1961, des débats et des conférences gratuits et ouverts à tous avec les personnalités politiques, économiques et culturelles qui font et défont l’actualité, en présence d’un public composé en majorité d’étudiants. De Pierre Mendès-France à Valéry Giscard d’Estaing, de François Mitterrand à Nicolas Sarkozy, les grands noms de la vie politique française s’y sont déjà exprimés. De nombreux grands dirigeants de l’économie française ont également répondu à notre invitation, dont Jacques Attali, Jean-Marie Messier, Serge Dassault, Louis Schweitzer, Serge Weinberg ou Ernest-Antoine Seillère. Enfin, les artistes Salvador Dali, Yves Montand ou Christian Clavier, les sportifs Jean Galfione et David Douillet, la journaliste Arlette Chabot, l’écrivain Frédéric Beigbeder ou encore Mgr Lustiger nous ont fait l’honneur d’être nos hôtes. Ils ont été près de cinq cents à se prêter au jeu depuis la création de l’association.")
            }
        }

    }

    /**
     * Every type that getItemViewType can return has its own branch here. Inflating with parent
     * and false picks up the parent's layout params without attaching the view, which RecyclerView
     * attaches itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        if (viewType == imageViewType) {
            val contactView = inflater.inflate(R.layout.cell_detail_article_image, parent, false)
            return ImageHolder(contactView)
        }

        else if (viewType == particularityViewType) {
            val contactView = inflater.inflate(R.layout.cell_detail_article_particularity, parent, false)
            return ParticularityHolder(contactView)
        }

        else if (viewType == contactViewType) {
            // Type 1 serves all four contact positions, 2, 6, 9 and 11, with this one layout.
            val contactView = inflater.inflate(R.layout.cell_detail_school_contact, parent, false)
            return ContactHolder(contactView)
        }

        else if (viewType == featureViewType) {
            val contactView = inflater.inflate(R.layout.cell_detail_article_feature, parent, false)
            return FeatureHolder(contactView)
        }

        else if (viewType == placeViewType) {
            val contactView = inflater.inflate(R.layout.cell_detail_article_place, parent, false)
            return PlaceHolder(contactView)
        }

        else if (viewType == placeFirstViewType) {
            val contactView = inflater.inflate(R.layout.cell_detail_article_place_first, parent, false)
            return PlaceFirstHolder(contactView)
        }

        else if (viewType == anecdoteViewType) {
            val contactView = inflater.inflate(R.layout.cell_detail_article_city_anecdote, parent, false)
            return AnecdoteHolder(contactView)
        }

        else {
            val contactView = inflater.inflate(R.layout.cell_detail_article_image, parent, false)
            return ImageHolder(contactView)
        }
    }
}
