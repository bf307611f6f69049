/*
 * Binds a list row to a horizontal carousel of local experiences for one course level. Each bind
 * builds a new LocalExperienceAdapter from the level record, level index and language, attaches
 * the shared click listener, and installs it with a horizontal layout manager.
 */
package app.travel

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LocalExperienceAdapter
import app.travel.TravelClickListener
import app.model.CourseRecord
import app.model.Language
import com.jalranix.app_fr.R

class LevelCarouselHolder(view: View) : RecyclerView.ViewHolder(view) {
	private val recyclerView: RecyclerView? = itemView.findViewById(R.id.ui_rv_horizontal)

	/**
	 * If the layout has no ui_rv_horizontal view, the adapter is built but never shown.
	 */
	fun bindLevels(context: Context, currentLevel: CourseRecord, levelIndex: Int, oCurLanguageSystem: Language, dashTravelClickListener: TravelClickListener) {
		val adapter = LocalExperienceAdapter(context, currentLevel, levelIndex, oCurLanguageSystem)
		adapter.setClickListener(dashTravelClickListener)

		recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
		recyclerView?.adapter = adapter
	}
}
