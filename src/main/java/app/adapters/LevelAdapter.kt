/*
 * Supplies the rows of a RecyclerView list of course levels, mixing three row kinds: one level row
 * per CourseRecord, an optional bonus row after every three levels, and an optional refresh row at
 * the end. getItemCount stores rowCount, which getItemViewType and onBindViewHolder then read to
 * find the last row, so the count must be taken before rows are typed or bound. Adapter positions
 * are mapped back to indexes in levelData by subtracting the bonus rows above them, and each view
 * holder fills its own layout from one record. Row taps go to an optional LevelClickListener, and
 * all active level rows share one pulse animation.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import com.jalranix.app_fr.R

import app.model.CourseRecord
import app.model.Language

import app.progress.DebugLog
import app.progress.LanguageHelper

import java.util.Locale


import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/** will provide views needed for course recycler*/
class LevelAdapter(
    private var levelData: ArrayList<CourseRecord> /** main data */,
    private var refreshEnabled: Boolean,
    private var bonusEnabled: Boolean,
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /** different type of rows available */
        private const val TYPE_LEVEL = 1
        private const val TYPE_BONUS = 2
        private const val TYPE_REFRESH = 3
    }

    /*row count of recycler*/
    private var rowCount = 0

    /** for click events on cells */
    private var clickListener: LevelClickListener? = null

    /** simple pulse anim */
    private val pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse_level)

    /**
     * Click events on cells
     * */
    fun setClickListener(listener: LevelClickListener) {
        this.clickListener = listener
    }

    /**
     * Receives row taps. onLevelClick gets the index into levelData, not the adapter position,
     * onBonusClick gets the 1-based bonus number, and onRefreshClick gets no argument.
     */
    interface LevelClickListener {
        fun onLevelClick(position: Int)
        fun onBonusClick(position: Int)
        fun onRefreshClick()
    }

    /**
     * Recomputes and caches rowCount on each call, adding one bonus row per full group of three
     * levels. Example: 9 levels with bonus and refresh give 9 + 3 + 1 = 13 rows, with bonus rows
     * at positions 3, 7 and 11 and refresh at 12. With 8 levels only 2 bonus rows are added, and
     * the last two levels get none.
     */
    override fun getItemCount(): Int {

        /** number of regular levels */
        rowCount = levelData.size

        /** if bonus, compute and add bonus count */
        if (bonusEnabled) rowCount += (levelData.size / 3)

        /** if refresh, add one */
        if (refreshEnabled) rowCount += 1

        return rowCount
    }

    /**
     * Refresh is tested first, so the last row stays a refresh row even when its position % 4 is
     * 3. This reads rowCount as left by the latest getItemCount call.
     */
    override fun getItemViewType(position: Int): Int {
        return when {

            /** if this is last row and refresh enabled, return refresh row */
            position == rowCount - 1 && refreshEnabled -> {
                TYPE_REFRESH
            }
            /** if bonus enabled and position % 4 == 3 ( every three rows ) , return bonus row */
            position % 4 == 3 && bonusEnabled -> {
                TYPE_BONUS
            }

            /** else return default level type */
            else -> TYPE_LEVEL
        }
    }

    /**
     * Tests the cases in the same order as getItemViewType, so each cast below matches the holder
     * that onCreateViewHolder built for that position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {

            /** bind refresh row */
            position == rowCount - 1 && refreshEnabled -> {
                (holder as RefreshViewHolder).bind(context)
                holder.itemView.setOnClickListener { clickListener?.onRefreshClick() }
            }
            /** bind bonus row ( free certif ) */
            bonusEnabled && position % 4 == 3 -> {
                (holder as BonusViewHolder).apply {
                    // The bonus number is 1-based: position 3 gives 1 and position 7 gives 2. It
                    // serves both as the click id and as the index passed to bind.
                    val bonusId = position / 4 + 1
                    /** level in the row right above, earlier bonus rows skipped */
                    var previousLevel = position - (position / 4) - 1
                    // Maps to the record just above the bonus row: position 7 gives 7 - 1 - 1 = 5,
                    // the last level of the second group.
                    bind(context, levelData[previousLevel], position / 4 + 1)
                    holder.itemView.setOnClickListener { clickListener?.onBonusClick(bonusId) }
                }

            }
            /** bind regular level row */
            else -> {
                (holder as LevelViewHolder).apply {
                    // Each group of four rows holds one bonus row, so position / 4 bonus rows come
                    // before this one: position 10 gives 10 - 2 = 8. Without bonus rows the
                    // position is already the index.
                    var levelPosition = position

                    /** if bonus enabled, true position needs to be recalculated because bonus cell occupies one row */
                    if (bonusEnabled) levelPosition -= levelPosition / 4

                    bind(context, levelData[levelPosition])
                    holder.itemView.setOnClickListener {
                        // Stops the pulse before the callback runs. The same Animation object is
                        // started on every active row.
                        pulseAnimation.cancel()
                        clickListener?.onLevelClick(levelPosition)
                    }
                    // Views are recycled, so a row bound to an inactive record must clear a pulse
                    // that an earlier record may have started on it.
                    if (levelData[levelPosition].active) holder.itemView.startAnimation(
                        pulseAnimation
                    ) else holder.itemView.clearAnimation()
                }

            }
        }
    }

    /**
     * Any type other than refresh or bonus falls back to the regular level layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_REFRESH -> RefreshViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_level_refresh, parent, false))
        TYPE_BONUS -> BonusViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_level_bonus_2, parent, false))
        else -> LevelViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_level, parent, false))
    }

    class LevelViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /** level progress */
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.ui_level_progress_bar)

        /** level title */
        private val titleView = itemView.findViewById<TextView>(R.id.ui_tv_level_title)

        /** level desc */
        private val descView = itemView.findViewById<TextView>(R.id.ui_tv_level_desc)

        /** level index */
        private val indexView = itemView.findViewById<TextView>(R.id.ui_tv_level_index)

        /** image menu */
        private val levelImage = itemView.findViewById<ImageView>(R.id.ui_level_image)

        /** city label */
        private val cityView = itemView.findViewById<TextView>(R.id.ui_tv_city)

        private val lockIcon: ImageView? = itemView.findViewById<View>(R.id.ui_iv_lock) as ImageView
        private val lockFilter: FrameLayout? = itemView.findViewById<View>(R.id.ui_filter_lock) as FrameLayout
        private val innerCircle = itemView.findViewById<ImageView>(R.id.ui_inner_circle)

        /**
         * Bind each cell
         * */
        fun bind(context: Context, courseRecord: CourseRecord) {

            var title: String
            val city = courseRecord.city
            var levelNum: Int
            // The record kind is read from substrings of targetLanguage: "_pro" here, and "_adv"
            // for the image choice below.
            val isProfi = courseRecord.targetLanguage.contains("_pro")

            if (isProfi) {
                // Groups level indexes in threes as (levelIndex - 1) / 3 + 1, so indexes 1 to 3
                // show 1 and index 7 shows 3. The raw index still appears in cityView.
                levelNum = courseRecord.levelIndex
                levelNum -= 1
                levelNum /= 3
                levelNum += 1

                title = context.getString(R.string.certif_level_title_p1).uppercase(Locale.getDefault())
                titleView?.text = title

                levelNum.toString().apply { indexView?.text = this }
                cityView?.text = (context.getString(R.string.word_level_singular).capitalize(Locale.ROOT) +
                        " " + courseRecord.levelIndex)

            } else {
                // Non-pro rows use literal title text with the raw level index, and they show the
                // city in both the description and city labels.
                title = "Débutant  " + courseRecord.levelIndex
                titleView?.text = title
                descView?.text = city
                indexView?.text = courseRecord.levelIndex.toString()
                cityView?.text = city
            }

            /**
             * Image menu
             */

            val lang = Language.factory.toLanguageCode(courseRecord.targetLanguage)

            // Chooses the advanced or beginner image set by the "_adv" substring alone. Pro
            // records without that substring use the beginner set.
            val imgPath = if (courseRecord.targetLanguage.contains("_adv")) {
                LanguageHelper.findLevelImage(context, lang, "advanced", courseRecord.levelIndex)
            } else {
                LanguageHelper.findLevelImage(context, lang, "beginner", courseRecord.levelIndex)
            }

            val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

            // The radius dimension is truncated to whole pixels. levelImage!! throws if the layout
            // has no ui_level_image view.
            Glide.with(context).load(imgPath)
                .transform(CenterCrop(), RoundedCorners(radius.toInt())).into(levelImage!!)

            /**
             * Progress Bar logic
             */
            if (courseRecord.ratio != 0F) {
                // A nonzero ratio is truncated for the bar, so 42.7 shows 42. A zero ratio hides
                // the bar with INVISIBLE, which keeps its space in the layout.
                progressBar?.visibility = View.VISIBLE
                progressBar?.progress = courseRecord.ratio.toInt()
            } else
                progressBar?.visibility = View.INVISIBLE

            /**
             * Lock / Active state
             * Based on enabled
             */
            if (courseRecord.enabled) {
                // The lock overlay and icon are shown when enabled is true. Otherwise they are
                // removed from the layout with GONE.
                lockFilter?.visibility = View.VISIBLE
                lockIcon?.visibility = View.VISIBLE
            } else {
                lockFilter?.visibility = View.GONE
                lockIcon?.visibility = View.GONE
            }

        }
    }

    /**
     * Bonus view holder
     * */
    class BonusViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val bonusImage = itemView.findViewById<ImageView>(R.id.ui_level_bonus_image)
        private val titleView = itemView.findViewById<TextView>(R.id.ui_tv_level_bonus_title)
        private val indexView = itemView.findViewById<TextView>(R.id.ui_tv_level_bonus_index)
        private val progressBarView =
            itemView.findViewById<ProgressBar>(R.id.ui_level_bonus_progress_bar)
        private val lockIcon = itemView.findViewById<ImageView>(R.id.ui_iv_lock)
        private val lockFilter = itemView.findViewById<FrameLayout>(R.id.ui_filter_lock)

        /**
         * levelIndex is the 1-based bonus number, while previousLevel is the level row just above
         * this one.
         */
        fun bind(context: Context, previousLevel: CourseRecord, levelIndex: Int) {
            val lang: String = previousLevel.targetLanguage

            when {

                /** if profi */
                lang.contains("_pro") -> {
                    // Pro and advanced labels take their number from the previous level's index
                    // divided by three, so index 6 shows 2.
                    indexView?.text = (context.getString(R.string.certif_level_title_p1).capitalize(Locale.ROOT) +
                            " " + previousLevel.levelIndex / 3)
                }

                /** if adv */
                lang.contains("_adv") -> {
                    indexView?.text = (context.getString(R.string.word_lvl_advanced).capitalize(Locale.ROOT) +
                            " " + previousLevel.levelIndex / 3)
                }

                /** else beg */
                else -> {
                    // Beginner labels come from a list indexed by the bonus number minus one, so
                    // bonus 1 reads entry 0.
                    indexView?.text =
                        LanguageHelper.getLevelLabels(context)[levelIndex - 1]
                }
            }

            // The bonus progress bar is always hidden, whatever the record holds.
            progressBarView?.visibility = View.INVISIBLE

            DebugLog.log(this, "previous level percent : " + previousLevel.ratio)

            /** if an act is not 100% then lock cell */
            when (previousLevel.ratio) {
                // The row unlocks only when the ratio is exactly 100F. Any other value, including
                // 99.9, keeps the lock.
                100F -> {
                    lockFilter?.visibility = View.GONE
                    lockIcon?.visibility = View.GONE
                }
                else -> {
                    lockFilter?.visibility = View.VISIBLE
                    lockIcon?.visibility = View.VISIBLE
                }
            }


            // The drawable is looked up by a name built from the bonus number, for example
            // certif_level_2.
            val imgHash = "certif_level_$levelIndex"
            val imgId: Int? = LanguageHelper.findDrawableId(context, imgHash)

            // When no drawable is found, nothing is loaded and the image view keeps its current
            // content.
            if (imgId != null) {
                val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)

                Glide.with(context).load(imgId).transform(CenterCrop(), RoundedCorners(radius.toInt()))
                    .into(bonusImage!!)
            }
        }
    }

    class RefreshViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val phraseView1 = itemView.findViewById<TextView>(R.id.ui_tv_phrase1)
        private val phraseView2 = itemView.findViewById<TextView>(R.id.ui_tv_phrase2)
        /**
         * Sets only the two fixed text resources. The click handler for this row is attached in
         * onBindViewHolder.
         */
        fun bind(context: Context) {

            phraseView1?.text = context.getString(R.string.lvl_refresh_title)
            phraseView2?.text = context.getString(R.string.lvl_refresh_phrase)

        }
    }

}
