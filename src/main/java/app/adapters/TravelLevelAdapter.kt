/*
 * Shows a fixed two-row list: a level card at position 0 with two preset uppercase labels and a
 * rounded image loaded through Glide, and a step row at position 1 whose layout is inflated but
 * never filled. getItemViewType sends position 0 to the level layout and every other position to
 * the step layout, and onCreateViewHolder inflates the holder matching that type.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class TravelLevelAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These codes are only compared in onCreateViewHolder, where any value other than
     * levelViewType yields a StepHolder.
     */
    private var levelViewType = 0
    private var stepViewType = 1

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0-> levelViewType
            1-> stepViewType
            else-> stepViewType
        }
    }

    /**
     * Only the level card receives data; the StepHolder cast at position 1 binds nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            0-> {
                val topHolder: LevelHolder = holder as LevelHolder
                topHolder.bind(context)
            }
            1-> {
                val stepHolder: StepHolder = holder as StepHolder
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == levelViewType)
            return LevelHolder(inflater.inflate(R.layout.cell_level_travel, parent, false))
        return StepHolder(inflater.inflate(R.layout.cell_travel_step_2, parent, false))
    }

    /**
     * The row count is fixed at 2 and does not depend on any data.
     */
    override fun getItemCount(): Int {
        return 2
    }

    class LevelHolder(view: View) : RecyclerView.ViewHolder(view) {

        private var levelImage: ImageView? = null
        private var row1Label: TextView? = null
        private var row2Label: TextView? = null
        private var lockIcon: ImageView? = null
        private var lockFilter: FrameLayout? = null

        init {
            levelImage = view.findViewById<ImageView?>(R.id.ui_level_travel_image)
            row1Label = view.findViewById<TextView?>(R.id.ui_tv_label_row1)
            row2Label = view.findViewById<TextView?>(R.id.ui_tv_label_row2)
            lockIcon = view.findViewById<ImageView?>(R.id.ui_iv_lock)
            lockFilter = view.findViewById<FrameLayout?>(R.id.ui_filter_lock)
        }

        /**
         * Hides the lock icon and its overlay, so the card always appears unlocked.
         */
        fun bind(context: Context) {
            lockIcon?.visibility = View.GONE
            lockFilter?.visibility = View.GONE

            // Uppercased with the device default locale, so that locale's casing rules apply to
            // both labels.
            row1Label?.text = "Trois jours".uppercase(Locale.getDefault())
            row2Label?.text = "Pour deux personnes".uppercase(Locale.getDefault())

            // Charge l'image du niveau avec des coins arrondis
            val resourceId: Int? = LanguageHelper.findDrawableId(context, "certif_skill_2")
            // A null id from findDrawableId leaves the image view untouched; otherwise the corner
            // radius dimension is truncated to whole pixels for RoundedCorners, and levelImage!!
            // throws if the layout lacks that view.
            if (resourceId != null) {
                val cornerRadius = context.resources.getDimension(R.dimen.cornerRadiusImage)
                Glide.with(context)
                    .load(resourceId)
                    .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                    .into(levelImage!!)
            }
        }
    }
    class StepHolder(view: View) : RecyclerView.ViewHolder(view)
}
