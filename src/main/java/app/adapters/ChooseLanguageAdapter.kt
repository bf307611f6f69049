/*
 * Drives a RecyclerView that shows a header row followed by one of three kinds of rows: languages,
 * levels of the first language, or challenge cards. The mode is chosen by showLevels first, then
 * challengeMode. getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder all follow
 * that same order, so the holder casts in onBindViewHolder match the view type that was created.
 * Progress comes from the two maps, keyed by course name, with or without a level suffix; a
 * missing key is shown as 0. Taps play the blink animation and are reported through the optional
 * ClickListener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.util.Locale

/**
 * Levels mode only ever reads tblLanguages[0], so the list must hold at least one language
 * whenever showLevels is true. Language mode uses every entry, in list order.
 */
class ChooseLanguageAdapter(
        private val context: Context,
        private var tblLanguages: ArrayList<Language>,
        private val tblLanguagesProgress: HashMap<String, Int>,
        private var tblLanguagesLevels: ArrayList<String>,
        private val tblLanguagesLevelsProgress: HashMap<String, Int>,
        private val showLevels: Boolean,
        private val showClose: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setClickListener is called; until then taps only play the animation.
     */
    private var clickListener: ClickListener? = null
    /**
     * Starts false and is read by the count, view-type and bind methods, but only when showLevels
     * is false.
     */
    private var challengeMode = false

    fun setClickListener(_clickListener: ChooseLanguageAdapter.ClickListener) {
        this.clickListener = _clickListener
    }

    /**
     * Every mode adds one row for the header. For example, three languages give 4 rows, and two
     * levels give 3.
     */
    override fun getItemCount(): Int {
        if (showLevels) {
            return tblLanguagesLevels.size + 1
        } else {
            // This fixed count includes the header, so challenge mode shows the header plus three
            // challenge rows.
            return if (challengeMode) {
                4
            } else {
                tblLanguages.size + 1
            }
        }
    }

    /**
     * View types: 0 is the header, 20 a level, 30 a challenge and 10 a language. The
     * showLevels-before-challengeMode order here must stay in step with getItemCount and
     * onBindViewHolder, or the casts there would meet the wrong holder class.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            if (showLevels) {
                20
            } else {
                if (challengeMode) {
                    30
                } else {
                    10
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val viewHolder = holder as TopViewHolder
            viewHolder.bindTitle(context, showClose, showLevels, challengeMode)
            // The listener is attached on every bind because holders are recycled. It animates the
            // close image rather than the button, then notifies the listener.
            viewHolder.getCloseButton()?.setOnClickListener {
                val anim = AnimationUtils.loadAnimation(context, R.anim.blink)
                viewHolder.getCloseImage()?.startAnimation(anim)
                clickListener?.onCloseClick()
            }
        } else {
            // Row 0 is the header, data starts at row 1
            val positionInData = position - 1
            if (showLevels) {
                val languageLevel = tblLanguagesLevels[positionInData]
                // The course name always comes from the first language, so every level row belongs
                // to that single language.
                val language = tblLanguages[0].courseName
                val languageWithLevel = LanguageHelper.appendLevelSuffix(language, languageLevel)
                // The lookup key is the course name with the level suffix appended by
                // LanguageHelper, so it must match how tblLanguagesLevelsProgress was filled.
                val languageLevelProgress = tblLanguagesLevelsProgress[languageWithLevel]
                DebugLog.log(this@ChooseLanguageAdapter, "FOLLOW - languageLevel $languageLevel - rawLanguage $language - languageWithLevel $languageWithLevel - languageLevelProgress $languageLevelProgress")
                val viewHolder = holder as LevelViewHolder
                // A level with no entry in the map is bound with 0, which hides its percentage and
                // progress bar.
                if (languageLevelProgress != null) {
                    viewHolder.bindLevel(context, languageLevel, positionInData, tblLanguages[0], languageLevelProgress)
                } else {
                    viewHolder.bindLevel(context, languageLevel, positionInData, tblLanguages[0], 0)
                }
                // The lambda captures this bind's languageLevel, so a recycled row always reports
                // the level it currently shows.
                holder.itemView.setOnClickListener {
                    val anim = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(anim)
                    clickListener?.onLevelClick(languageLevel)
                }
            } else {
                if (challengeMode) {
                    val viewHolder = holder as ChallengeViewHolder
                    viewHolder.bindChallenge(context, positionInData)
                } else {
                    val languageSystem = tblLanguages[positionInData]
                    // Language progress is keyed by the plain courseName, unlike the level map,
                    // which uses the suffixed name.
                    val languageProgress = tblLanguagesProgress[languageSystem.courseName]
                    val viewHolder = holder as LanguageViewHolder
                    if (languageProgress != null) {
                        viewHolder.bindLanguage(context, languageSystem, languageProgress)
                    } else {
                        viewHolder.bindLanguage(context, languageSystem, 0)
                    }
                    holder.itemView.setOnClickListener {
                        val anim = AnimationUtils.loadAnimation(context, R.anim.blink)
                        holder.itemView.startAnimation(anim)
                        // Reports positionInData, which is an index into tblLanguages, not the
                        // adapter position that includes the header.
                        clickListener?.onLanguageClick(positionInData)
                    }
                }
            }
        }
    }

    /**
     * Level rows reuse the language cell layout. An unrecognised view type also falls back to a
     * language row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                viewHolder = TopViewHolder(layoutInflater.inflate(R.layout.cell_choose_language_top, parent, false))
            }
            10 -> {
                viewHolder = LanguageViewHolder(layoutInflater.inflate(R.layout.cell_choose_language, parent, false))
            }
            20 -> {
                viewHolder = LevelViewHolder(layoutInflater.inflate(R.layout.cell_choose_language, parent, false))
            }
            30 -> {
                viewHolder = ChallengeViewHolder(layoutInflater.inflate(R.layout.cell_choose_challenge_2, parent, false))
            }
            else -> {
                viewHolder = LanguageViewHolder(layoutInflater.inflate(R.layout.cell_choose_language, parent, false))
            }
        }
        return viewHolder
    }

    /**
     * Holds the header's two-part title and the close controls. The button is the tap target, and
     * the image is what blinks.
     */
    private class TopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var closeImage: ImageView? = itemView.findViewById(R.id.ui_iv_close)
        private var closeButton: Button? = itemView.findViewById(R.id.ui_bt_close)
        private var titleTop: TextView? = itemView.findViewById(R.id.ui_tv_title_p1)
        private var titleBottom: TextView? = itemView.findViewById(R.id.ui_tv_title_p2)

        /**
         * The title text follows the same precedence as the adapter: levels first, then challenge,
         * then languages.
         */
        fun bindTitle(context: Context, showClose: Boolean, showLevel: Boolean, challengeMode: Boolean) {
            if (showLevel) {
                titleTop?.text = context.getString(R.string.choose_level_title_part_1)
                titleBottom?.text = context.getString(R.string.choose_level_title_part_2)
            } else if (challengeMode) {
                titleTop?.text = "Choose"
                titleBottom?.text = "a challenge"
            } else {
                titleTop?.text = context.getString(R.string.choose_lang_title_part_1)
                titleBottom?.text = context.getString(R.string.choose_lang_title_part_2)
            }
            // The close controls are hidden only in plain language mode with showClose false, so
            // levels mode always shows them.
            if (!showClose && !showLevel) {
                closeImage?.visibility = View.GONE
                closeButton?.visibility = View.GONE
            } else {
                closeImage?.visibility = View.VISIBLE
                closeButton?.visibility = View.VISIBLE
            }
        }

        fun getCloseButton(): Button? {
            return closeButton
        }

        fun getCloseImage(): ImageView? {
            return closeImage
        }

    }

    /**
     * Binds one language row: name, short description, optional progress, and a round image found
     * by drawable name.
     */
    private class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var languageText: TextView? = itemView.findViewById(R.id.ui_tv_language)
        private var flagImage: ImageView? = itemView.findViewById(R.id.ui_iv_language)
        private var descriptionText: TextView? = itemView.findViewById(R.id.ui_tv_language_desc)
        private var percentText: TextView? = itemView.findViewById(R.id.ui_tv_language_perc)
        private var progressBar: ProgressBar? = itemView.findViewById(R.id.ui_progressBar)
        private var backgroundImage: ImageView? = itemView.findViewById(R.id.ui_iv_language_bg)

        fun bindLanguage(context: Context, languageSystem: Language, progress: Int) {

            // The bar runs from 0 to 1000 while progress is a percentage, so each percent becomes
            // 10 steps.
            progressBar?.max = 1000
            // Upper-cases only the first character, using root-locale rules.
            languageText?.text = languageSystem.label.capitalize(Locale.ROOT)
            // The description is chosen by the course name with any level suffix removed. Names
            // not in the table get an empty string.
            val description = getLanguageDescription(context, LanguageHelper.stripLevelSuffix(languageSystem.courseName))
            descriptionText?.text = description

            // Zero progress hides both the percentage and the bar, and makes the background image
            // fully transparent.
            if (progress == 0) {
                percentText?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                backgroundImage?.alpha = 0.0f
            } else {
                percentText?.visibility = View.VISIBLE
                percentText?.text = progress.toString() + "%"
                var progressWithMin = progress
                // Small values are raised to 6 for the bar only, so that it stays visible. For
                // example, progress 3 shows "3%" but a bar of 60 out of 1000, while progress 45
                // gives 450.
                if (progress < 6) {
                    progressWithMin = 6
                }
                progressBar?.visibility = View.VISIBLE
                progressBar?.progress = progressWithMin * 10
                backgroundImage?.alpha = 1.0f
            }

            // The name is built from Language.toLanguageCode(courseName) plus "_main_001" and
            // resolved through LanguageHelper. If no id is found, no image load is started.
            val drawableName = String.format("%s_main_001", Language.toLanguageCode(languageSystem.courseName))
            val drawableId = LanguageHelper.findDrawableId(context, drawableName)
            if (drawableId != null) {
                // Crops to fill the view, then clips the result to a circle.
                val request = Glide.with(context).load(drawableId).centerCrop().circleCrop()
                request.into(flagImage!!)
            }

        }

        private fun getLanguageDescription(context: Context, language: String) : String {
           return when (language) {
                "english"    -> context.getString(R.string.en_funny_desc)
                "spanish"    -> context.getString(R.string.es_funny_desc)
                "french"     -> context.getString(R.string.fr_funny_desc)
                "german"     -> context.getString(R.string.de_funny_desc)
                "italian"    -> context.getString(R.string.it_funny_desc)
                "tunisian"   -> context.getString(R.string.tn_funny_desc)
                "greek"      -> context.getString(R.string.el_funny_desc)
                "japanese"   -> context.getString(R.string.ja_funny_desc)
                "chinese"    -> context.getString(R.string.zh_funny_desc)
                "portuguese" -> context.getString(R.string.pt_funny_desc)
                "russian"    -> context.getString(R.string.ru_funny_desc)
                else -> ""
            }
        }
    }


    /**
     * Binds level rows onto the same view ids as language rows. Only the text, description and
     * image name differ.
     */
    private class LevelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var languageText: TextView? = itemView.findViewById(R.id.ui_tv_language)
        private var flagImage: ImageView? = itemView.findViewById(R.id.ui_iv_language)
        private var descriptionText: TextView? = itemView.findViewById(R.id.ui_tv_language_desc)
        private var percentText: TextView? = itemView.findViewById(R.id.ui_tv_language_perc)
        private var progressBar: ProgressBar? = itemView.findViewById(R.id.ui_progressBar)
        private var backgroundImage: ImageView? = itemView.findViewById(R.id.ui_iv_language_bg)

        fun bindLevel(context: Context, languageLevel: String, position: Int, oCurLanguageSystem: Language, progress: Int) {

            // Uses the same 0–1000 scale and the same minimum of 6 as language rows, so bars in
            // both modes look alike.
            progressBar?.max = 1000

            if (progress == 0) {
                percentText?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                backgroundImage?.alpha = 0.0f
            } else {
                percentText?.visibility = View.VISIBLE
                percentText?.text = progress.toString() + "%"
                var progressWithMin = progress
                if (progress < 6) {
                    progressWithMin = 6
                }
                progressBar?.visibility = View.VISIBLE
                progressBar?.progress = progressWithMin * 10
                backgroundImage?.alpha = 1.0f
            }

            // Only the four known level names get a label; any other string leaves the title
            // empty.
            languageText?.text = when (languageLevel) {
                "beginner"     -> context.getString(R.string.word_lvl_beginner)
                "intermediate" -> context.getString(R.string.word_lvl_intermediate)
                "advanced"     -> context.getString(R.string.word_lvl_advanced)
                "business"     -> context.getString(R.string.word_lvl_business)
                else -> ""
            }

            descriptionText?.text = getLevelDescription(context, languageLevel)

            val shortCode = LanguageHelper.getLevelShortCode(languageLevel)
            // The image name combines the language's targetCode, the level's short code from
            // LanguageHelper, and "_main_001".
            val drawableName = oCurLanguageSystem.targetCode + "_" + shortCode + "_main_001"
            val drawableId = LanguageHelper.findDrawableId(context, drawableName)
            if (drawableId != null) {
                val request = Glide.with(context).load(drawableId).centerCrop().circleCrop()
                request.into(flagImage!!)
            }
        }

        /**
         * Uses the same four level names as the label mapping. Any other level gets an empty
         * description.
         */
        private fun getLevelDescription(context: Context, languageLevel: String) : String {
            return when (languageLevel) {
                "business"     -> context.getString(R.string.pro_funny_desc)
                "advanced"     -> context.getString(R.string.adv_funny_desc)
                "beginner"     -> context.getString(R.string.beg_funny_desc)
                "intermediate" -> context.getString(R.string.int_funny_desc)
                else -> ""
            }
        }
    }

    /**
     * Binds a challenge card. Title, description and image are all chosen from the data position
     * alone, since no data list is involved.
     */
    private class ChallengeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var challengeImage: ImageView? = itemView.findViewById(R.id.ui_iv_challenge)
        private var challengeName: TextView? = itemView.findViewById(R.id.ui_tv_challenge_name)
        private var challengeDesc: TextView? = itemView.findViewById(R.id.ui_tv_challenge_desc)

        fun bindChallenge(context: Context, position: Int) {
            challengeName?.text = getChallengeTitle(position)
            challengeDesc?.text = getChallengeDesc(position)

            // Image picked by position; every position after 1 uses the advanced image
            val drawableName = when (position) {
                0 -> "es_beg_lvl1_001"
                1 -> "es_int_lvl1_001"
                else -> "es_adv_lvl1_001"
            }

            val drawableId = LanguageHelper.findDrawableId(context, drawableName)
            if (drawableId != null) {
                // The corner radius is read as a dimension in pixels, and toInt drops its fraction
                // before RoundedCorners applies it after the center crop.
                val cornerRadius = context.resources.getDimension(R.dimen.cornerRadiusImage)
                val request = Glide.with(context).load(drawableId)
                        .transform(CenterCrop(), RoundedCorners(cornerRadius.toInt()))
                request.into(challengeImage!!)
            }
        }

        /**
         * The position indexes straight into this fixed array, so it must stay within the number
         * of titles.
         */
        private fun getChallengeTitle(position: Int) : String {
            return arrayOf(
                    "Start speaking spanish in just 7 days",
                    "From 0 to hero in spanish in 30 days",
                    "Refresh your spanish in 7 days",
                    "From intermediate to native spanish in 21 days"
            )[position]
        }

        /**
         * This array is indexed in step with the titles, so both arrays must keep the same order
         * and length.
         */
        private fun getChallengeDesc(position: Int) : String {
            return arrayOf(
                    "You don't know spanish but want to speak next week? Deal!",
                    "You've always dreamt of knowing spanish? Give us a month!",
                    "You've learnt spanish in the past? Let's refresh your memory!",
                    "You don't know how to get really good at spanish? We have the solution."
            )[position]
        }
    }

    /**
     * Callbacks for taps. onLanguageClick receives an index into tblLanguages, and onLevelClick
     * receives the raw level string taken from tblLanguagesLevels.
     */
    interface ClickListener {
        fun onCloseClick()
        fun onLanguageClick(position: Int)
        fun onLevelClick(languageLevel: String)
    }

    companion object {
    }

}
