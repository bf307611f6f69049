/*
 * Fills a section header row of the travel list with three texts: a top title, a bold title and a
 * subtitle. bindCategory compares the given ContentSection against videos, articles, external
 * articles, experiences, tours, courses and universities, and sets all three views from string
 * resources for the one that matches. The views are nullable lookups, so a layout missing one of
 * them simply leaves that text unset.
 */
package app.travel

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.travel.ContentSection
import com.jalranix.app_fr.R

class TravelCategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
	private val titleTopView : TextView? = itemView.findViewById(R.id.ui_tv_title_top)
	private val titleBoldView : TextView? = itemView.findViewById(R.id.ui_tv_title_topBold)
	private val subtitleView : TextView? = itemView.findViewById(R.id.ui_tv_subtitle)

	/**
	 * A section matching none of the branches leaves all three views unchanged, so a recycled row
	 * keeps the header it showed before.
	 */
	fun bindCategory(context: Context, travelCategory: ContentSection) {
		if (travelCategory == ContentSection.VIDEOS) {
			titleTopView?.text = context.getString(R.string.travel_title_videos_1)
			titleBoldView?.text = context.getString(R.string.travel_title_videos_2)
			subtitleView?.text = context.getString(R.string.travel_subtitle_videos)
		} else if (travelCategory == ContentSection.ARTICLES) {
			titleTopView?.text = context.getString(R.string.travel_title_articles_1)
			titleBoldView?.text = context.getString(R.string.travel_title_articles_2)
			subtitleView?.text = context.getString(R.string.travel_subtitle_articles)
		} else if (travelCategory == ContentSection.ARTICLES_EXT) {
			// External articles get their own titles but reuse the articles subtitle.
			titleTopView?.text = context.getString(R.string.travel_title_articles_ext_1)
			titleBoldView?.text = context.getString(R.string.travel_title_articles_ext_2)
			subtitleView?.text = context.getString(R.string.travel_subtitle_articles)
		} else if (travelCategory == ContentSection.EXPERIENCES) {
			titleTopView?.text = context.getString(R.string.travel_title_locals_1)
			titleBoldView?.text = context.getString(R.string.travel_title_locals_2)
			subtitleView?.text = context.getString(R.string.travel_subtitle_locals)
		} else if (travelCategory == ContentSection.TOURS) {
			titleTopView?.text = context.getString(R.string.travel_title_tours_1)
			titleBoldView?.text = context.getString(R.string.travel_title_tours_2)
			subtitleView?.text = context.getString(R.string.travel_subtitle_tours)
		} else if (travelCategory == ContentSection.COURSES) {
			// COURSES uses the "learn" strings rather than strings named after courses.
			titleTopView?.text = context.getString(R.string.travel_title_learn_1)
			titleBoldView?.text = context.getString(R.string.travel_title_learn_2)
			subtitleView?.text = context.getString(R.string.travel_subtitle_learn)
		} else if (travelCategory == ContentSection.UNIVERSITIES) {
			titleTopView?.text = context.getString(R.string.travel_title_university_1)
			titleBoldView?.text = context.getString(R.string.travel_title_university_2)
			subtitleView?.text = context.getString(R.string.travel_subtitle_university)
		}
	}
}
