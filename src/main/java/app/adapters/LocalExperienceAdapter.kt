/*
 * Lists three tappable local-experience cards for the current course level: a city card and two
 * anecdote cards. When the adapter is attached it loads the city and both anecdotes from
 * ArticleRepository. Every bind then hands all three to ExperienceHolder.bindArticle together with
 * the position, course name and experienceIndex. A tap blinks the card and reports a one-based
 * rank plus the matching content to the TravelClickListener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.model.City
import app.model.CourseRecord
import app.model.Language
import app.model.Lesson
import app.progress.ArticleRepository
import app.travel.ExperienceHolder
import app.travel.TravelClickListener
import com.jalranix.app_fr.R

class LocalExperienceAdapter(private val context: Context,
                             private var currentLevel: CourseRecord,
                             private var experienceIndex: Int,
                             private var oCurLanguageSystem: Language
                             ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var clickListener: TravelClickListener? = null
    /**
     * These are lateinit, so reading them before onAttachedToRecyclerView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var articleCity: City
    private lateinit var articleAnec1: Lesson
    private lateinit var articleAnec2: Lesson

    fun setClickListener(clickListener: TravelClickListener) { this.clickListener = clickListener}

    /**
     * Position 0 sends the city alone, and positions 1 and 2 add the first or second anecdote; a
     * tap on position 2, for example, reports rank 3 with articleAnec2. Without a listener the
     * card still blinks but nothing is reported.
     */
    private fun onItemClick(position: Int, view: View) {
        val articleIndex = position + 1 // * Index should begin at 1
        val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
        view.startAnimation(animation)
        when (position) {
            0 -> clickListener?.onArticleRequested(rank = articleIndex, city = articleCity)
            1 -> clickListener?.onArticleRequested(rank = articleIndex, city = articleCity, anecdote = articleAnec1)
            2 -> clickListener?.onArticleRequested(rank = articleIndex, city = articleCity, anecdote = articleAnec2)
        }
    }

    /**
     * RecyclerView attaches the adapter before it binds any holder, so these fields are set before
     * onBindViewHolder reads them. isTrue true or false picks one of two anecdotes for
     * the same level.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        articleAnec1 = ArticleRepository(context).findAnecdote(level = currentLevel.levelIndex, isTrue = true,
            sourceLang = oCurLanguageSystem.sourceLanguage, targetLang = oCurLanguageSystem.courseName)
        articleAnec2 = ArticleRepository(context).findAnecdote(level = currentLevel.levelIndex, isTrue = false,
            sourceLang = oCurLanguageSystem.sourceLanguage, targetLang = oCurLanguageSystem.courseName)
        articleCity = ArticleRepository(context).findCity(level = currentLevel.levelIndex,
            sourceLang = oCurLanguageSystem.sourceLanguage, targetLang = oCurLanguageSystem.courseName)}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ExperienceHolder
        vh.bindArticle(context, position, oCurLanguageSystem.courseName, experienceIndex, articleCity, articleAnec1, articleAnec2)
        // The lambda keeps the position it had at bind time; the item count is fixed at three, so
        // positions never shift.
        vh.itemView.setOnClickListener { onItemClick(position, it) }
    }

    /**
     * Must stay 3 to match the three branches in onItemClick.
     */
    override fun getItemCount(): Int { return 3 }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_local_experience, parent, false)
        return ExperienceHolder(view)
    }
}
