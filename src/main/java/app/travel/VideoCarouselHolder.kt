/*
 * Binds a list row to a horizontal carousel of videos. Each bind creates a new VideoAdapter from
 * the level record, language and the videos JSON table, hands it the shared click listener, and
 * installs it with a horizontal layout manager.
 */
package app.travel

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.VideoAdapter
import app.travel.TravelClickListener
import app.model.CourseRecord
import app.model.Language
import com.jalranix.app_fr.R
import org.json.JSONObject

class VideoCarouselHolder(view: View) : RecyclerView.ViewHolder(view) {
	private val recyclerView: RecyclerView? = itemView.findViewById(R.id.ui_rv_horizontal)

	/**
	 * levelIndex is taken here but not passed to the video adapter; the listener is set before the
	 * adapter is attached, so the first clicks already reach it.
	 */
	fun bindVideos(context: Context, currentLevel: CourseRecord, levelIndex: Int, oCurLanguageSystem: Language, dashTravelClickListener: TravelClickListener, tblVideos: JSONObject) {
		val videoAdapter = VideoAdapter(context, currentLevel, oCurLanguageSystem, tblVideos)
		videoAdapter.setClickListener(dashTravelClickListener)
		recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
		recyclerView?.adapter = videoAdapter
	}
}
