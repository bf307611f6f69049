/*
 * Supplies a header cell and three article cells for one course level, using the method names of a
 * RecyclerView adapter. At construction it loads the level's city and two anecdotes through
 * ArticleRepository. Every article cell receives all three and picks its content from its
 * zero-based index. A click passes the city alone, or the city with one anecdote, to the
 * TravelClickListener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.travel.ContentSection
import app.travel.TravelClickListener
import app.model.City
import app.model.CourseRecord
import app.model.Language
import app.model.Lesson
import app.progress.ArticleRepository
import app.travel.ExperienceHolder
import app.travel.TravelCategoryHolder
import com.jalranix.app_fr.R

class LevelArticleAdapter(private val context: Context,
                          private var currentLevel: CourseRecord,
                          private var unitIndex: Int,
                          private var languageSystem: Language) {

    companion object {
        private const val VIEW_TYPE_TOP = 1000
        private const val VIEW_TYPE_ANECDOTE = 1001
    }

    private var clickListener: TravelClickListener? = null

    /**
     * These three lookups run once, when the adapter is created, each with a new
     * ArticleRepository. The boolean picks the first or the second anecdote for the level.
     */
    private var anecdote1: Lesson = ArticleRepository(context).findAnecdote(currentLevel.levelIndex, true, languageSystem.sourceLanguage, languageSystem.courseName)
    private var anecdote2: Lesson = ArticleRepository(context).findAnecdote(currentLevel.levelIndex, false, languageSystem.sourceLanguage, languageSystem.courseName)
    private var city: City = ArticleRepository(context).findCity(currentLevel.levelIndex, languageSystem.sourceLanguage, languageSystem.courseName)

    private fun onCellClick(position: Int, view: View) {
        val animShake = AnimationUtils.loadAnimation(context, R.anim.blink)
        view.startAnimation(animShake)

        // Position 1 reports the city alone, 2 the city with the first anecdote and 3 the city
        // with the second. Position 0 is the header and never gets this listener.
        when (position) {
            1 -> clickListener?.onArticleClick(position, city)
            2 -> clickListener?.onArticleClick(position, city, anecdote1)
            3 -> clickListener?.onArticleClick(position, city, anecdote2)
        }
    }

    fun setClickListener(clickListener: TravelClickListener) {
        this.clickListener = clickListener
    }

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val categoryHolder = holder as TravelCategoryHolder
            categoryHolder.bindCategory(context, ContentSection.ARTICLES)
        } else {
            val unitHolder = holder as ExperienceHolder
            // Subtracting one maps positions 1 to 3 onto article indexes 0 to 2.
            unitHolder.bindArticle(context, position - 1,
                languageSystem.courseName, unitIndex, city, anecdote1, anecdote2)
            unitHolder.itemView.setOnClickListener { view -> onCellClick(position, view) }
        }
    }

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // An unknown view type throws instead of inflating a fallback layout.
        return when (viewType) {
            VIEW_TYPE_TOP -> {
                val view = inflater.inflate(R.layout.cell_travel_title, parent, false)
                TravelCategoryHolder(view)
            }
            VIEW_TYPE_ANECDOTE -> {
                val view = inflater.inflate(R.layout.cell_travel_article, parent, false)
                ExperienceHolder(view)
            }
            else -> throw IllegalStateException("FOLLOW - viewType $viewType has no view holder")
        }
    }

    /**
     * One header plus three articles, matching the three cases handled in onCellClick.
     */
    fun getItemCount(): Int {
        return 4
    }

    fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_TOP else VIEW_TYPE_ANECDOTE
    }
}
