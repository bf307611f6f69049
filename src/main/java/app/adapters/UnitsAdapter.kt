/*
 * Builds the eight-cell units dashboard for one course level: a title, a row of six unit circles,
 * a recap row and a channel card, shown twice for the two halves of the level. A list driver is
 * expected to call viewTypeFor, onCreateViewHolder and onBindViewHolder for each position, with
 * getItemCount fixed at eight. The position alone picks both the holder class and which half's
 * data that holder receives. The size of userUnitData is taken as the count of completed units; it
 * decides which circles are done, next or fogged and whether each recap row is locked, while the
 * six progress integers colour the recap bubbles. Every tap becomes a call on the
 * DashLessonClickListener, so setClickListener must run before the first tap.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.CourseRecord
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * userUnitData is read only for its size. The mid* values feed the first recap row and the end*
 * values feed the second. oCurLanguageSystem chooses the channel card content and the icon on the
 * oral recap bubble.
 */
class UnitsAdapter(
    private val context: Context,
    private val currentLevel: CourseRecord,
    private val currentUser : UserAccount,
    private val userUnitData : ArrayList<UnitViewStats>,
    private val midWrittenProgress : Int,
    private val midOralProgress : Int,
    private val midLoopProgress : Int,
    private val endWrittenProgress : Int,
    private val endOralProgress : Int,
    private val endLoopProgress : Int,
    private val oCurLanguageSystem: Language
)
{
    /**
     * onDashClick receives a level-relative unit index from 0 to 11. Each recap callback receives
     * "mid" or "end", according to the row that was tapped.
     */
    interface DashLessonClickListener {
        fun onDashClick(clickIndex: Int)
        fun onWrittenRecapClick(recapPeriod: String)
        fun onOralRecapClick(recapPeriod: String)
        fun onLoopRecapClick(recapPeriod: String)

        fun onAcademyClick()
        fun onFreeCourseClick()
        fun onTutorClick()
    }

    /**
     * Assigned only through setClickListener. Every click handler bound in onBindViewHolder reads
     * this field, so a tap before setClickListener throws UninitializedPropertyAccessException.
     */
    private lateinit var dashLessonClickListener: DashLessonClickListener

    companion object {
        /**
         * These are the codes returned by viewTypeFor and switched on in onCreateViewHolder; only
         * their distinctness matters.
         */
        private const val TYPE_TITLE_VIDEO = 100
        private const val TYPE_PART = 101
        private const val TYPE_RECAP = 102
        private const val TYPE_CHANEL = 103
    }

    // The 8 cells repeat the sequence title, part, recap, channel twice
    fun viewTypeFor(position: Int): Int {
        // Any position outside 0..7 throws, which matches getItemCount returning 8.
        return when (position) {
            0, 4 -> TYPE_TITLE_VIDEO
            1, 5 -> TYPE_PART
            2, 6 -> TYPE_RECAP
            3, 7 -> TYPE_CHANEL
            else -> throw IllegalStateException("Fragment $position is not correct")
        }
    }

    fun setClickListener(_clickListener: DashLessonClickListener) {
        dashLessonClickListener = _clickListener
    }

    /**
     * Views are looked up by id and may be null when the layout lacks them, and every write uses
     * ?., so a missing view is simply skipped.
     */
    class TitleViewHolder(v: View): RecyclerView.ViewHolder(v) {
        private val titleTop: TextView? = v.findViewById(R.id.ui_tv_title_top)
        private val titleBold: TextView? = v.findViewById(R.id.ui_tv_title_topBold)
        private val subtitle: TextView? = v.findViewById(R.id.ui_tv_subtitle)


        /**
         * position here is the title number, mapped in onBindViewHolder to 1 for the first half
         * and 2 for the second. Value 3 sets fixed text. Any other value changes nothing, so a
         * recycled view would keep its old text.
         */
        fun bindTitle(context: Context, position: Int){

            when(position){

                1 -> {

                    titleTop?.text = context.getString(R.string.units_title1_part_1)
                    titleBold?.text = context.getString(R.string.units_title1_part_2)
                    subtitle?.text = context.getString(R.string.units_subtitle1)

                }

                2 -> {

                    titleTop?.text = context.getString(R.string.units_title2_part_1)
                    titleBold?.text = context.getString(R.string.units_title2_part_2)
                    subtitle?.text = context.getString(R.string.units_subtitle2)

                }

                3 -> {

                    titleTop?.text = "Besoin"
                    titleBold?.text = "d'un prof ?"
                    subtitle?.text = "Pour se motiver encore plus"
                }

            }

        }

    }

    /**
     * Holds six unit slots with five views each. The circle fields are public so that
     * onBindViewHolder can replace their click listeners.
     */
    class PartViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val unit1Circle: FrameLayout? = v.findViewById(R.id.ui_unit1_circle)
        private val unit1Index: TextView? = v.findViewById(R.id.ui_unit1_index)
        private val unit1TypeIcon: ImageView? = v.findViewById(R.id.ui_unit1_type_icon)
        private val unit1Filter: ImageView? = v.findViewById(R.id.ui_unit1_filter)
        private val unit1Shadow: ImageView? = v.findViewById(R.id.ui_unit1_shadow)

        val unit2Circle: FrameLayout? = v.findViewById(R.id.ui_unit2_circle)
        private val unit2Index: TextView? = v.findViewById(R.id.ui_unit2_index)
        private val unit2TypeIcon: ImageView? = v.findViewById(R.id.ui_unit2_type_icon)
        private val unit2Filter: ImageView? = v.findViewById(R.id.ui_unit2_filter)
        private val unit2Shadow: ImageView? = v.findViewById(R.id.ui_unit2_shadow)

        val unit3Circle: FrameLayout? = v.findViewById(R.id.ui_unit3_circle)
        private val unit3Index: TextView? = v.findViewById(R.id.ui_unit3_index)
        private val unit3TypeIcon: ImageView? = v.findViewById(R.id.ui_unit3_type_icon)
        private val unit3Filter: ImageView? = v.findViewById(R.id.ui_unit3_filter)
        private val unit3Shadow: ImageView? = v.findViewById(R.id.ui_unit3_shadow)

        val unit4Circle: FrameLayout? = v.findViewById(R.id.ui_unit4_circle)
        private val unit4Index: TextView? = v.findViewById(R.id.ui_unit4_index)
        private val unit4TypeIcon: ImageView? = v.findViewById(R.id.ui_unit4_type_icon)
        private val unit4Filter: ImageView? = v.findViewById(R.id.ui_unit4_filter)
        private val unit4Shadow: ImageView? = v.findViewById(R.id.ui_unit4_shadow)

        val unit5Circle: FrameLayout? = v.findViewById(R.id.ui_unit5_circle)
        private val unit5Index: TextView? = v.findViewById(R.id.ui_unit5_index)
        private val unit5TypeIcon: ImageView? = v.findViewById(R.id.ui_unit5_type_icon)
        private val unit5Filter: ImageView? = v.findViewById(R.id.ui_unit5_filter)
        private val unit5Shadow: ImageView? = v.findViewById(R.id.ui_unit5_shadow)

        val unit6Circle: FrameLayout? = v.findViewById(R.id.ui_unit6_circle)
        private val unit6Index: TextView? = v.findViewById(R.id.ui_unit6_index)
        private val unit6TypeIcon: ImageView? = v.findViewById(R.id.ui_unit6_type_icon)
        private val unit6Filter: ImageView? = v.findViewById(R.id.ui_unit6_filter)
        private val unit6Shadow: ImageView? = v.findViewById(R.id.ui_unit6_shadow)


        /**
         * partIndex is 1 or 2 and selects units 0-5 or 6-11 of the level. userUnits is read only
         * for its size, the number of units already done.
         */
        fun bindPart(
            context: Context,
            levelIndex: Int,
            partIndex: Int,
            userUnits: ArrayList<UnitViewStats>,
            userExperience: String
        ){

            val userUnitsnb = userUnits.size
            // With partIndex 2 the offset is 6, so slot i maps to unit 6 + i.
            val offset = (partIndex - 1) * 6

            // The five arrays line up by slot, so index i in each array refers to the same unit.
            val unit_circles: Array<FrameLayout?> = arrayOf(unit1Circle, unit2Circle, unit3Circle, unit4Circle, unit5Circle, unit6Circle)
            val indexes: Array<TextView?> = arrayOf(unit1Index, unit2Index, unit3Index, unit4Index, unit5Index, unit6Index)
            val shadows: Array<ImageView?> = arrayOf(unit1Shadow, unit2Shadow, unit3Shadow, unit4Shadow, unit5Shadow, unit6Shadow)
            val fogs: Array<ImageView?> = arrayOf(unit1Filter, unit2Filter, unit3Filter, unit4Filter, unit5Filter, unit6Filter)
            val typeIcons: Array<ImageView?> = arrayOf(unit1TypeIcon, unit2TypeIcon, unit3TypeIcon, unit4TypeIcon, unit5TypeIcon, unit6TypeIcon)

            DebugLog.log(this,"FOLLOW - partIndex ${partIndex} - userUnitsnb ${userUnitsnb}")

            for(i in 0..5){

                // unitIndex is level-relative, from 0 to 11, and the type formula below assumes
                // twelve units per level. Worked example for level 2: unit index 8 gives 12 + 8 +
                // 1 = 21, which divides by 3, so that slot is oral or audio; unit index 6 gives 19
                // and stays written.
                val unitIndex = offset + i
                // Every third unit of the level is an oral or audio exercise
                val unitType = if(((levelIndex-1) * 12 + unitIndex + 1) % 3 != 0) { "written" }
                else {
                    // Only the exact string "intermediate" gives oral; any other experience value
                    // gives audio.
                    if(userExperience == "intermediate"){ "oral" }
                    else{ "audio" }
                }

                // The next unit is the one whose index equals the done count. With 7 units done,
                // units 0-6 show as done. Unit 7 (slot 2 of part 2, labelled 8) pulses as the next
                // unit. Units 8-11 are fogged.
                val lastUnit: Boolean = unitIndex == userUnitsnb

                // Clearing first stops any pulse left from an earlier bind of this recycled
                // holder, in case the slot is no longer the next unit.
                unit_circles[i]?.clearAnimation()
                if(unitIndex < userUnitsnb){
                    // User Data
                    fogs[i]?.visibility = View.GONE
                    shadows[i]?.visibility = View.VISIBLE
                    unit_circles[i]?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit_done)
                }
                else{
                    if(lastUnit){
                        fogs[i]?.visibility = View.GONE
                        shadows[i]?.visibility = View.VISIBLE
                        unit_circles[i]?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit_next)

                        val animation = AnimationUtils.loadAnimation(context, R.anim.pulse_unit)
                        unit_circles[i]?.startAnimation(animation)
                    }
                    else{
                        fogs[i]?.visibility = View.VISIBLE
                        shadows[i]?.visibility = View.GONE
                        unit_circles[i]?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit)
                    }
                }

                // The label is one-based and counts across the level, so part 2 shows 7 to 12.
                indexes[i]?.text = "${i + 1 + offset}"
                // onBindViewHolder sets new listeners on all six circles right after calling
                // bindPart, and those replace this one. Taps reach onUnitClick only when bindPart
                // is called on its own.
                unit_circles[i]?.setOnClickListener { view -> onUnitClick(view) }

                // unitType is always one of these three strings, so exactly one branch sets the
                // icon.
                when(unitType){
                    "written" -> {
                        typeIcons[i]?.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.icon_pen_black))
                    }
                    "audio" -> {
                        typeIcons[i]?.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.picto_audio_active))
                    }
                    "oral" -> {
                        typeIcons[i]?.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.icon_recording_black))
                    }
                }
            }

        }

        private fun onUnitClick(view: View){

        }
    }

    /**
     * Holds three bubbles (written, oral and loop), each with a label, icon, lock, shadow and
     * filter view.
     */
    class RecapViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val writtenBubble: FrameLayout? = v.findViewById(R.id.ui_recap_written_bubble)
        private val writtenLabel: TextView? = v.findViewById(R.id.ui_recap_written_label)
        private val writtenIcon: ImageView? = v.findViewById(R.id.ui_recap_written_icon)
        private val writtenLock: ImageView? = v.findViewById(R.id.ui_recap_written_lock)
        private val writtenShadow: ImageView? = v.findViewById(R.id.ui_recap_written_shadow)
        private val writtenFilter: ImageView? = v.findViewById(R.id.ui_recap_written_filter)

        val oralBubble: FrameLayout? = v.findViewById(R.id.ui_recap_oral_bubble)
        private val oralLabel: TextView? = v.findViewById(R.id.ui_recap_oral_label)
        private val oralIcon: ImageView? = v.findViewById(R.id.ui_recap_oral_icon)
        private val oralLock: ImageView? = v.findViewById(R.id.ui_recap_oral_lock)
        private val oralShadow: ImageView? = v.findViewById(R.id.ui_recap_oral_shadow)
        private val oralFilter: ImageView? = v.findViewById(R.id.ui_recap_oral_filter)

        val loopBubble: FrameLayout? = v.findViewById(R.id.ui_loop_bubble)
        private val loopLabel: TextView? = v.findViewById(R.id.ui_loop_label)
        private val loopIcon: ImageView? = v.findViewById(R.id.ui_loop_icon)
        private val loopLock: ImageView? = v.findViewById(R.id.ui_loop_lock)
        private val loopShadow: ImageView? = v.findViewById(R.id.ui_loop_shadow)
        private val loopFilter: ImageView? = v.findViewById(R.id.ui_loop_filter)

        /**
         * When displayFiltered is true, the row shows locks and filters and hides shadows, and the
         * scores are not used. Otherwise a score above zero gives that bubble the done background.
         */
        fun bindRecap(
            context: Context,
            displayFiltered: Boolean,
            writtenScore: Int,
            oralScore: Int,
            loopScore: Int,
            recapAudioType: String
        ){

            // Only the oral bubble's icon depends on recapAudioType; any value other than "audio"
            // or "oral" leaves the icon unchanged.
            when(recapAudioType){
                "audio" -> { oralIcon?.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.picto_audio_active)) }
                "oral" -> { oralIcon?.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.icon_recording_black)) }
            }

            if(displayFiltered) {

                writtenLock?.visibility = View.VISIBLE
                oralLock?.visibility = View.VISIBLE
                loopLock?.visibility = View.VISIBLE

                writtenFilter?.visibility = View.VISIBLE
                oralFilter?.visibility = View.VISIBLE
                loopFilter?.visibility = View.VISIBLE

                writtenShadow?.visibility = View.INVISIBLE
                oralShadow?.visibility = View.INVISIBLE
                loopShadow?.visibility = View.INVISIBLE

            }else {

                // The unlocked branch sets every label, icon, lock and filter explicitly, so a
                // holder last bound as locked is reset.
                writtenLabel?.visibility = View.VISIBLE
                writtenIcon?.visibility = View.VISIBLE
                writtenLock?.visibility = View.INVISIBLE
                oralLabel?.visibility = View.VISIBLE
                oralIcon?.visibility = View.VISIBLE
                oralLock?.visibility = View.INVISIBLE
                loopLabel?.visibility = View.VISIBLE
                loopIcon?.visibility = View.VISIBLE
                loopLock?.visibility = View.INVISIBLE

                writtenFilter?.visibility = View.INVISIBLE
                oralFilter?.visibility = View.INVISIBLE
                loopFilter?.visibility = View.INVISIBLE

                // A score of 0, or a negative score, keeps the plain background; for example, a
                // midWrittenProgress of 1 already shows the bubble as done.
                if(writtenScore > 0) {
                    writtenBubble?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit_done)
                }
                else{
                    writtenBubble?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit)
                }
                
                if(oralScore > 0){
                    oralBubble?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit_done)
                }
                else{
                    oralBubble?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit)
                }

                if(loopScore > 0){
                    loopBubble?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit_done)
                }
                else{
                    loopBubble?.background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_unit)
                }

            }
        }
    }

    /**
     * Holds one image and one label. The whole cell acts as the button, and its listener is
     * attached in onBindViewHolder.
     */
    class ChannelViewHolder(v: View): RecyclerView.ViewHolder(v) {
        private val channelIcon: ImageView? = v.findViewById(R.id.ui_iv_channel)
        private val channelLabel: TextView? = v.findViewById(R.id.ui_tv_channel)

        /**
         * position 1 is the first channel card (list position 3); any other value is the second
         * card (list position 7). The brazilian source with the english course gets an academy
         * card, then a free-course card. Every other pair gets a free-course card, then a tutor
         * card. The click routing in onBindViewHolder follows the same split, so the two places
         * must change together.
         */
        fun bindChannel(context: Context, position: Int, oCurLanguageSystem: Language){

            // getDimension returns pixels as a float; toInt truncates that value for
            // RoundedCorners.
            val cornerRadius = context.resources.getDimension(R.dimen.cornerRadiusImage)

            val brazilianChannels = (oCurLanguageSystem.sourceLanguage == "brazilian") && (oCurLanguageSystem.courseName == "english")

            when(position){

                1 -> {  // Pos : 3

                    if(brazilianChannels){
                        channelLabel?.text = "Vai mais rápido com vídeos"

                        // channelIcon!! throws NullPointerException if the layout lacks
                        // ui_iv_channel, whereas the label uses ?. and is skipped when missing.
                        Glide.with(context)
                            .load(R.drawable.units_to_academy)
                            .transform(
                                CenterCrop(),
                                RoundedCorners(cornerRadius.toInt())
                            ).into(channelIcon!!)
                    }
                    else{
                        channelLabel?.text = context.getString(R.string.units_to_free_course)

                        Glide.with(context)
                            .load(R.drawable.microphone)
                            .transform(
                                CenterCrop(),
                                RoundedCorners(cornerRadius.toInt())
                            ).into(channelIcon!!)
                    }
                }

                else -> {  // Pos : 7

                    if(brazilianChannels) {
                        channelLabel?.text = context.getString(R.string.units_to_free_course)
                    }
                    else{
                        channelLabel?.text = context.getString(R.string.units_to_tutor)
                    }

                    Glide.with(context)
                        .load(R.drawable.microphone)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(cornerRadius.toInt())
                        ).into(channelIcon!!)
                }
            }
        }
    }

    /**
     * Each branch inflates with attachToRoot false, which leaves attaching the view to the list.
     * An unknown type falls back to a TitleViewHolder on the cell_units_unit layout, and bindTitle
     * then writes only the views it finds there.
     */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_TITLE_VIDEO -> {
                val layout = layoutInflater.inflate(R.layout.cell_units_title_video, parent, false)
                TitleViewHolder(layout)
            }
            TYPE_PART -> {
                val layout = layoutInflater.inflate(R.layout.cell_units_part, parent, false)
                PartViewHolder(layout)
            }
            TYPE_RECAP -> {
                val layout = layoutInflater.inflate(R.layout.cell_units_recap, parent, false)
                RecapViewHolder(layout)
            }
            TYPE_CHANEL -> {
                val layout = layoutInflater.inflate(R.layout.cell_units_channel2, parent, false)
                ChannelViewHolder(layout)
            }
            else -> {
                val layout = layoutInflater.inflate(R.layout.cell_units_unit, parent, false)
                TitleViewHolder(layout)
            }
        }
    }

    /**
     * Each branch casts the holder to the class that viewTypeFor implies for that position. If a
     * holder was created for another type, the cast throws ClassCastException, so viewTypeFor and
     * these branches must stay aligned.
     */
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Units of the second part start at index 6
        val offset = if(position == 1) 0 else 6

        when (position) {

            0, 4 -> {

                val innerHolder: TitleViewHolder = holder as TitleViewHolder

                val titlePosition = if(position == 0) { 1 } else { 2 }

                innerHolder.bindTitle(context, titlePosition)
            }

            1, 5 -> {

                val innerHolder: PartViewHolder = holder as PartViewHolder

                // partPosition 1 or 2 matches offset 0 or 6, so reported indices agree with the
                // labels: slot 3 of part 2 shows 9 and reports 8.
                val partPosition = if(position == 1) { 1 } else { 2 }

                innerHolder.bindPart(context, currentLevel.levelIndex, partPosition, userUnitData, currentUser.curTargetLanguageExp)

                // Each listener blinks the whole cell and reports the level-relative index.
                // Nothing here checks whether the unit is done or fogged, so every slot reports
                // its tap.
                innerHolder.unit1Circle?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(animation)
                    dashLessonClickListener.onDashClick(offset)
                }
                innerHolder.unit2Circle?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(animation)
                    dashLessonClickListener.onDashClick(offset + 1)
                }
                innerHolder.unit3Circle?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(animation)
                    dashLessonClickListener.onDashClick(offset + 2)
                }
                innerHolder.unit4Circle?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(animation)
                    dashLessonClickListener.onDashClick(offset + 3)
                }
                innerHolder.unit5Circle?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(animation)
                    dashLessonClickListener.onDashClick(offset + 4)
                }
                innerHolder.unit6Circle?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(animation)
                    dashLessonClickListener.onDashClick(offset + 5)
                }
            }

            2, 6 -> {

                val innerHolder: RecapViewHolder = holder as RecapViewHolder
                // The oral-versus-audio choice here comes from LanguageHelper.isSupportedPair on
                // the language pair. The part circles choose by the user's experience level
                // instead, so the two can differ.
                val oralType = if(LanguageHelper.isSupportedPair(oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName)){
                    "oral"
                }
                else{
                    "audio"
                }
                // The same string both selects the progress values below and is passed to the
                // recap callbacks.
                val recapPeriod = if(position == 2) {"mid"} else {"end"}

                if(recapPeriod == "mid"){
                    // The mid row stays locked until six units are done, and the end row until
                    // twelve. For example, with 6 done the mid row is unlocked and the end row is
                    // still locked.
                    innerHolder.bindRecap(
                        context,
                        userUnitData.size < 6,
                        midWrittenProgress,
                        midOralProgress,
                        midLoopProgress,
                        oralType)
                }else if(recapPeriod == "end"){
                    innerHolder.bindRecap(
                        context,
                        userUnitData.size < 12,
                        endWrittenProgress,
                        endOralProgress,
                        endLoopProgress,
                        oralType)
                }

                // Listeners are attached even while the row is locked. Only the tapped bubble
                // blinks, not the whole cell.
                innerHolder.writtenBubble?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    innerHolder.writtenBubble?.startAnimation(animation)
                    dashLessonClickListener.onWrittenRecapClick(recapPeriod)
                }
                innerHolder.oralBubble?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    innerHolder.oralBubble?.startAnimation(animation)
                    dashLessonClickListener.onOralRecapClick(recapPeriod)
                }
                innerHolder.loopBubble?.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    innerHolder.loopBubble?.startAnimation(animation)
                    dashLessonClickListener.onLoopRecapClick(recapPeriod)
                }
            }

            3, 7 -> {
                // Maps list position 3 to card 1 and list position 7 to card 2, which are the
                // values bindChannel expects.
                val channelPosition = if(position == 3) 1 else 2

                val innerHolder: ChannelViewHolder = holder as ChannelViewHolder

                innerHolder.bindChannel(context, channelPosition, oCurLanguageSystem)

                // The language test repeats the one in bindChannel, so each tap goes to the
                // callback that matches the label shown on that card.
                holder.itemView.setOnClickListener {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.itemView.startAnimation(animation)

                    val brazilianChannels = (oCurLanguageSystem.sourceLanguage == "brazilian") && (oCurLanguageSystem.courseName == "english")

                    if(brazilianChannels) {
                        if (channelPosition == 1) {
                            dashLessonClickListener.onAcademyClick()
                        } else {
                            dashLessonClickListener.onFreeCourseClick()
                        }
                    }
                    else{
                        if (channelPosition == 1) {
                            dashLessonClickListener.onFreeCourseClick()
                        } else {
                            dashLessonClickListener.onTutorClick()
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed at eight, matching the positions that viewTypeFor and onBindViewHolder accept.
     */
    fun getItemCount(): Int {
        return 8
    }
}
