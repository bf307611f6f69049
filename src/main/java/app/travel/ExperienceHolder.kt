/*
 * Fills one card of the travel lists, either from an experience type or from article lessons.
 * bindExperience picks title, subtitle, type label and icon per ExperienceType, then loads either
 * a video thumbnail from the JSON entry or a fixed image per type. bindArticle picks among a city
 * features card and two anecdote cards by index, and shows a lock icon until the progress level
 * reaches that card's threshold. Each image load goes through Glide with centre crop and corners
 * rounded by the cornerRadiusImage dimension, into an image view the layout must contain.
 */
package app.travel

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.guide.TownGuide
import app.progress.ExperienceTextProvider
import app.progress.LanguageHelper
import app.progress.SubtitleText
import app.progress.TourNames
import app.progress.UniversityTopics
import app.progress.YoutubeLinks
import app.model.City
import app.model.Language
import app.model.Lesson
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.jalranix.app_fr.R
import org.json.JSONObject

class ExperienceHolder(view: View) : RecyclerView.ViewHolder(view) {
	private val imageView : ImageView? = itemView.findViewById(R.id.ui_experience_image)
	private val titleView : TextView?  = itemView.findViewById(R.id.ui_experience_title)
	private val subtitleView: TextView? = itemView.findViewById(R.id.ui_experience_subtitle)
	private val iconView : ImageView? = itemView.findViewById(R.id.ui_experience_icon)
	private val typeView : TextView?  = itemView.findViewById(R.id.ui_experience_type)

	/**
	 * Loads a remote image URL; the !! throws if the item layout has no ui_experience_image view.
	 */
	private fun loadImage(context: Context, url: String) {
		val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

		Glide.with(context)
			.load(url)
			.transform(CenterCrop(), RoundedCorners(radius.toInt()))
			.into(imageView!!)
	}

	/**
	 * LOCAL, TOUR, UNIVERSITY and ARTICLE_EXT map to resource id 0, while ARTICLE and every other
	 * type, here VIDEO and COURSE, load the online_class_price drawable.
	 */
	private fun loadTypeImage(context: Context, experienceType: ExperienceType, index: Int) {
		// Image resource chosen by experience type
		val resId = when(experienceType) {
			ExperienceType.LOCAL -> 0
			ExperienceType.TOUR -> 0
			ExperienceType.UNIVERSITY -> 0
			ExperienceType.ARTICLE_EXT -> 0
			ExperienceType.ARTICLE -> R.drawable.online_class_price
			else -> R.drawable.online_class_price
		}

		val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

		Glide.with(context)
			.load(resId)
			.transform(CenterCrop(), RoundedCorners(radius.toInt()))
			.into(imageView!!)
	}

	/**
	 * Only the VIDEO branch reads dataExperience, using its "title", "partner" and "imageURL"
	 * keys; org.json getString throws JSONException if any of them is missing.
	 */
	fun bindExperience(context: Context, experienceType: ExperienceType, index: Int, oCurLanguageSystem: Language, progressLevel: Int, dataExperience: JSONObject) {
		var venueName = ""
		var venueDescription = ""
		var experienceDescription = ""

		when (experienceType) {
			ExperienceType.VIDEO -> {
				venueName = dataExperience.getString("title")
				venueDescription = dataExperience.getString("partner")
				experienceDescription = context.getString(R.string.travel_category_video)
				iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_video_white))

				// A title longer than 52 characters keeps its first 52 and gains "...", so a
				// 60-character title shows as 55 characters.
				if (venueName.length > 52) {
					venueName = venueName.substring(0, 52) + "..."
				}
			}
			ExperienceType.LOCAL -> {
				venueName = ExperienceTextProvider.getExperienceName(oCurLanguageSystem,progressLevel, index)
				iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_position_white))
				venueDescription = "Take a walk with locals"
				experienceDescription = "On-site experience"
			}
			ExperienceType.TOUR -> {
				venueName = TourNames.nameAt(oCurLanguageSystem, progressLevel, index)
				iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_man_walking))
				venueDescription = "Go on a multi-day tour"
				experienceDescription = "Travel tour"
			}
			ExperienceType.COURSE -> {
				venueName = SubtitleText.getSubtitle(index)
				iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_pen_white))
				venueDescription = "Apprends la langue en immersion"
				experienceDescription = "Cours en groupe"
			}
			ExperienceType.UNIVERSITY -> {
				venueName = UniversityTopics.topicAt(oCurLanguageSystem, progressLevel, index)
				iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_pen_white))
				venueDescription = "Immerse yourself in the culture"
				experienceDescription = "Study abroad guide"
			}
			ExperienceType.ARTICLE_EXT -> {
				venueName = TownGuide.getTip(oCurLanguageSystem, progressLevel, index)
				iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_pen_white))
				venueDescription = "Everything you need to know"
				experienceDescription = "Pieces of advice"
			}
			else -> {
			}
		}

 		titleView?.text = venueName
		subtitleView?.text = venueDescription
		typeView?.text = experienceDescription

		if (experienceType == ExperienceType.VIDEO) {
			// The stored imageURL value is turned into a thumbnail address before loading.
			loadImage(context, YoutubeLinks.thumbnailUrl(dataExperience.getString("imageURL")))
		} else {
			loadTypeImage(context, experienceType, index)
		}
	}

	/**
	 * index 0 is the city features card, index 1 the first anecdote, and any other index, negative
	 * ones included, the second anecdote.
	 */
	fun bindArticle(context: Context, index: Int, targetLang: String, progressLevel: Int, articleCity: City, articleAnecdote1: Lesson, articleAnecdote2: Lesson) {
		val languageCode = Language.toLanguageCode(targetLang)

		// Typed as Any? because the image helpers' results go straight to Glide's load.
		var image: Any?
		var title: String

		when(index) {
			// Checked first, so index -1 or 5 both take this branch; with progressLevel 5 this
			// card shows the lock, while index 1 shows the heart.
			!in 0..1 -> {
				image = LanguageHelper.findLessonImage(context, languageCode, articleAnecdote2.level, 2)
				title = context.getString(R.string.word_anecdote) + " • " + articleAnecdote2.title

				// The second anecdote unlocks at level 7, the first at 4 and the features card at
				// 1.
				if (progressLevel < 7) {
					iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lock_white_close))
				} else {
					iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_white))
				}
			}
			1 -> {
				image = LanguageHelper.findLessonImage(context, languageCode, articleAnecdote1.level, 1)
				title = context.getString(R.string.word_anecdote) + " • " + articleAnecdote1.title

				if (progressLevel < 4) {
					iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lock_white_close))
				} else {
					iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_white))
				}
			}
			else -> {
				image = LanguageHelper.findLevelImage(context, languageCode, "beginner", articleCity.level)
				title = context.getString(R.string.article_features_title)

				if (progressLevel < 1) {
					iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lock_white_close))
				} else {
					iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_binoculars_white))
				}
			}
		}

		titleView?.text = title
		subtitleView?.text = context.getString(R.string.travel_subtitle_article)
		typeView?.text = context.getString(R.string.travel_category_article)

		val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

		// Same image treatment as the experience cards, with the same precondition on the image
		// view.
		Glide.with(context)
			.load(image)
			.transform(CenterCrop(), RoundedCorners(radius.toInt()))
			.into(imageView!!)
	}
}
