/*
 * Lists the videos for one course level, taken from a JSON object keyed by level. The array is
 * read in onAttachedToRecyclerView, so the adapter must be attached to a RecyclerView before
 * getItemCount or binding runs; otherwise the lateinit property throws. Each row shows one JSON
 * entry through ExperienceHolder. A click passes that entry's link and its one-based number to the
 * TravelClickListener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.travel.TravelClickListener
import app.model.CourseRecord
import app.model.Language
import app.travel.ExperienceHolder
import app.travel.ExperienceType
import com.jalranix.app_fr.R
import org.json.JSONArray
import org.json.JSONObject

class VideoAdapter(private val context: Context,
                  private var currentLevel: CourseRecord,
                  private var languageSystem: Language,
                  private val videosJson: JSONObject) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var tblLevelVideos: JSONArray

    private var clickListener: TravelClickListener? = null

    private fun handleVideoClick(jsonObject: JSONObject, position: Int, view: View) {
        val animShake = AnimationUtils.loadAnimation(context, R.anim.blink)
        view.startAnimation(animShake)

        // With no listener the click only animates. The link is read only when a listener exists,
        // and getString throws JSONException if the entry has no "linkURL".
        clickListener?.let {
            val videoURL = jsonObject.getString("linkURL")
            it.onVideoClick(videoURL,  position + 1)
        }

    }

    override fun getItemCount(): Int {
        return tblLevelVideos.length()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The key is "level" plus the level index, so level 3 reads "level3". A missing key (or a
        // course without a video file) gives an empty list.
        tblLevelVideos = videosJson.optJSONArray("level" + currentLevel.levelIndex) ?: JSONArray()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getJSONObject throws if the element at this position is not a JSON object.
        val jsonObject = tblLevelVideos.getJSONObject(position)
        val videoHolder = holder as ExperienceHolder
        // The number shown is position + 1, the same one-based number passed on click, so position
        // 0 shows and reports 1.
        videoHolder.bindExperience(context, ExperienceType.VIDEO, position + 1, languageSystem, currentLevel.levelIndex, jsonObject)

        holder.itemView.setOnClickListener { view ->
            handleVideoClick(jsonObject, position, view)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_local_experience, parent, false)
        return ExperienceHolder(view)
    }

    fun setClickListener(clickListener: TravelClickListener) {
        this.clickListener = clickListener
    }
}
