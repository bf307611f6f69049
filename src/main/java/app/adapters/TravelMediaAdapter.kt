/*
 * Supplies row count, view types, holder creation and binding for a travel dashboard, for an outer
 * RecyclerView adapter to call, since the class itself extends nothing. Rows come in units of
 * three: a category title, a horizontal carousel and an empty spacer, with unit 0 carrying the
 * video carousel and unit 1 the level carousel. viewTypeAt and bindHolder both split a position
 * into unit position / 3 and slot position % 3, so the holder createHolder builds for a type
 * matches the cast made when binding. setClickListener must run before any carousel row is bound.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.CourseRecord
import app.model.Language
import app.travel.ContentSection
import app.travel.EmptyHolder
import app.travel.LevelCarouselHolder
import app.travel.ListCarouselHolder
import app.travel.RecommendationCarouselHolder
import app.travel.TravelCategoryHolder
import app.travel.TravelClickListener
import app.travel.VideoCarouselHolder
import com.jalranix.app_fr.R
import org.json.JSONObject

/**
 * Adaptateur pour l'affichage des médias de voyage
 */
class TravelMediaAdapter(private val context: Context,
                         private var currentLevel: CourseRecord,
                         private var levelIndex: Int,
                         private var oCurLanguageSystem: Language,
                         private var tblVideos: JSONObject) {
    companion object {
    }

    /**
     * Stays null until setClickListener runs; bindHolder dereferences it with !! for both carousel
     * rows, so binding them earlier throws NullPointerException.
     */
    private var clickListener: TravelClickListener? = null
    private val unitCount = 2                       // combien d'unités (y compris l'unité zéro) y a-t-il dans la liste
    /**
     * Indexed by unit number in bindHolder to pick the category shown in each title row.
     */
    private val types = arrayOf(ContentSection.VIDEOS, ContentSection.ARTICLES)

    /**
     * Configure le gestionnaire de clics pour cet adaptateur
     */
    fun setClickListener(_clickListener: TravelClickListener){
        clickListener = _clickListener
    }

    /**
     * Three rows per unit, so 6 rows with the two units.
     */
    fun getRowCount() : Int {
        return 3 * unitCount
    }

    // Types de vue : 200 espace vide, 201 titre, 202 vidéos, 203 articles
    fun viewTypeAt(position: Int) : Int {

        // Position 4 gives unit 1, slot 1 and so type 203; position 7 gives unit 2, slot 1 and
        // throws IllegalStateException, and a negative position gives a negative slot and also
        // throws.
        val unitIndex: Int = position / 3
        val positionInUnit: Int = position % 3
        val viewType : Int
        when (positionInUnit) {
            0-> viewType = 201
            1-> {
                when (unitIndex) {
                    0-> viewType = 202
                    1-> viewType = 203
                    else->  throw IllegalStateException ("FOLLOW - position $position doesn't exist in dash travel student")
                }
            }
            2-> viewType = 200
            else->  throw IllegalStateException ("FOLLOW - position $position doesn't exist in dash travel student")
        }
        return viewType
    }

    /**
     * Casts the holder to the class createHolder builds for the type viewTypeAt returns at that
     * position; the spacer row needs no data.
     */
    fun bindHolder(holder: RecyclerView.ViewHolder, position: Int){
        val unitIndex: Int = position / 3
        val positionInUnit: Int = position % 3
        when (positionInUnit) {
            0-> {
                val headHolder = holder as TravelCategoryHolder
                headHolder.bindCategory(context, types[unitIndex])
            }
            1-> {
                when (unitIndex) {
                    0 -> {
                        val levelHolder = holder as VideoCarouselHolder
                        // tblVideos is handed on only to the video carousel; the level carousel
                        // gets the same course and language data but no videos.
                        levelHolder.bindVideos(context, currentLevel, levelIndex, oCurLanguageSystem, clickListener!!, tblVideos)
                    }
                    1 -> {
                        val levelHolder = holder as LevelCarouselHolder
                        levelHolder.bindLevels(context, currentLevel, levelIndex, oCurLanguageSystem, clickListener!!)
                    }
                }
            }
            2-> {
                val emptyHolder = holder as EmptyHolder
            }
        }

    }

    /**
     * Each type code from viewTypeAt maps to one holder, all carousel types reuse the horizontal
     * scroller layout, and an unknown code throws IllegalStateException.
     */
    fun createHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder{
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            201 -> TravelCategoryHolder(inflater.inflate(R.layout.cell_travel_title, parent, false))

            202 -> VideoCarouselHolder(LayoutInflater.from(context).inflate(R.layout.cell_horizontal_scroller, parent, false))
            203 -> LevelCarouselHolder(inflater.inflate(R.layout.cell_horizontal_scroller, parent, false))
            204 -> ListCarouselHolder(inflater.inflate(R.layout.cell_horizontal_scroller, parent, false))
            205 -> RecommendationCarouselHolder(inflater.inflate(R.layout.cell_horizontal_scroller, parent, false))

            200 -> EmptyHolder(inflater.inflate(R.layout.cell_travel_space, parent, false))

            else -> {
                throw IllegalStateException("FOLLOW - viewType $viewType has no view holder")
            }
        }
    }
}
