/*
 * Builds the rows of a certification screen for a RecyclerView: a header with the level and
 * language tier, up to three skill rows with three-step progress bars, and a button row for the
 * next level. The number of rows and the kind of each row both come from the progress values and
 * hasNextLevel given to the constructor, so getItemCount and getItemViewType must agree on the
 * same layout of positions. onCreateViewHolder inflates one layout per view type, and
 * onBindViewHolder fills it in and wires its clicks. Clicks are passed to the ClickListener set
 * through setClickListener, which is read when a click happens rather than when the row is bound.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jalranix.app_fr.R

import app.progress.LanguageHelper

import com.bumptech.glide.load.resource.bitmap.CenterCrop

import java.util.Locale

/**
 * Fixed positions: 0 is the header, 1 is the written skill, 2 is oral comprehension, 3 is either
 * oral expression or the next button, and 4 is the next button. Each progress value from 0 to 3
 * fills that many bars on its skill row.
 */
class CertifAdapter(private val context: Context, private var level: Int, private var writtenProgress: Int, private var oralCompProgress: Int,
                    private var oralExpProgress: Int, private var hasNextLevel: Boolean, private val languageLevel: String): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; they only need
     * to differ from each other.
     */
    private val viewTypeImage = 0
    private val viewTypeSkill = 1
    private val viewTypeNextLevel = 2

    /**
     * Stays null until setClickListener is called; while it is null, every click handler does
     * nothing, because each one uses a safe call on it.
     */
    private var listener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.listener = clickListener
    }

    /**
     * The base is 3 rows (the header plus two skill rows); hasNextLevel adds the oral expression
     * row, and written and oral comprehension progress both at 3 add the next button. Example:
     * written 3, oral comp 3 and hasNextLevel false give 4 rows, so position 3 is the next button;
     * with written at 2 the same case gives 3 rows and no button. Oral expression progress never
     * changes the count.
     */
    override fun getItemCount(): Int {
        return if (writtenProgress == 3 && oralCompProgress == 3) {
            if (hasNextLevel) {
                5
            } else {
                4
            }
        } else {
            if (hasNextLevel) {
                4
            } else {
                3
            }
        }
    }

    /**
     * Must match getItemCount: position 3 is a skill row only when hasNextLevel added the third
     * skill, and otherwise it can exist only as the next button. Position 4 exists only when
     * hasNextLevel is true and both first skills are complete, so it is always the next button.
     * Any other position falls back to a skill row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                return viewTypeImage
            }
            1 -> {
                return viewTypeSkill
            }
            2 -> {
                return viewTypeSkill
            }
            3 -> {
                return if (hasNextLevel) {
                    viewTypeSkill
                } else {
                    viewTypeNextLevel
                }
            }
            4 -> {
                return viewTypeNextLevel
            }
            else -> {
                return viewTypeSkill
            }
        }
    }

    /**
     * Casts the holder by position, relying on getItemViewType having produced the matching holder
     * type for that same position; a mismatch would throw a ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            0 -> {
                val imageHolder = holder as ImageHolder

                imageHolder.bindLevel(level, context, languageLevel)

                val backButton = imageHolder.getBackButton()

                backButton?.setOnClickListener {
                    listener?.onBackClicked()
                }
            }
            1 -> {
                val skillHolder = holder as SkillHolder

                // The position doubles as the skill number: bindSkill uses it to pick the label,
                // the description and the drawable certif_skill_<n>, so position 1 shows the
                // written skill.
                skillHolder.bindSkill(position, context, writtenProgress)

                // Each part box reports its part number 1 to 3 and the default button reports 0,
                // always together with the row position, so the listener knows both the skill and
                // the part.
                val part1Box = skillHolder.getPart1Box()

                part1Box?.setOnClickListener {
                    listener?.onLevelSelected(position, 1)
                }

                val part2Box = skillHolder.getPart2Box()

                part2Box?.setOnClickListener {
                    listener?.onLevelSelected(position, 2)
                }

                val part3Box = skillHolder.getPart3Box()

                part3Box?.setOnClickListener {
                    listener?.onLevelSelected(position, 3)
                }

                val defaultButton = skillHolder.getDefaultButton()

                defaultButton?.setOnClickListener {
                    listener?.onLevelSelected(position, 0)
                }
            }
            // Oral comprehension row; bindSkill with 2 selects its texts and image and uses
            // oralCompProgress for the bars.
            2 -> {
                val skillHolder = holder as SkillHolder

                skillHolder.bindSkill(position, context, oralCompProgress)

                val part1Box = skillHolder.getPart1Box()

                part1Box?.setOnClickListener {
                    listener?.onLevelSelected(position, 1)
                }

                val part2Box = skillHolder.getPart2Box()

                part2Box?.setOnClickListener {
                    listener?.onLevelSelected(position, 2)
                }

                val part3Box = skillHolder.getPart3Box()

                part3Box?.setOnClickListener {
                    listener?.onLevelSelected(position, 3)
                }

                val defaultButton = skillHolder.getDefaultButton()

                defaultButton?.setOnClickListener {
                    listener?.onLevelSelected(position, 0)
                }
            }
            3 -> {
                // Same split as in getItemViewType: with hasNextLevel this row is the oral
                // expression skill, and otherwise it is the next button.
                if (hasNextLevel) {
                    val skillHolder = holder as SkillHolder

                    skillHolder.bindSkill(position, context, oralExpProgress)

                    val part1Box = skillHolder.getPart1Box()

                    part1Box?.setOnClickListener {
                        listener?.onLevelSelected(position, 1)
                    }

                    val part2Box = skillHolder.getPart2Box()

                    part2Box?.setOnClickListener {
                        listener?.onLevelSelected(position, 2)
                    }

                    val part3Box = skillHolder.getPart3Box()

                    part3Box?.setOnClickListener {
                        listener?.onLevelSelected(position, 3)
                    }

                    val defaultButton = skillHolder.getDefaultButton()

                    defaultButton?.setOnClickListener {
                        listener?.onLevelSelected(position, 0)
                    }
                } else {
                    val nextHolder = holder as NextButtonHolder

                    val nextButton = nextHolder.getNextButton()

                    nextButton?.setOnClickListener {
                        // The blink animation starts and onNextClicked is called right away, so
                        // the listener does not wait for the animation to end.
                        it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink))

                        listener?.onNextClicked()
                    }
                }
            }
            4 -> {
                val nextHolder = holder as NextButtonHolder

                val nextButton = nextHolder.getNextButton()

                nextButton?.setOnClickListener {
                    it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink))

                    listener?.onNextClicked()
                }
            }
            else -> {

            }
        }
    }

    /**
     * Inflates with attachToRoot set to false because RecyclerView attaches item views itself; an
     * unknown view type gets the skill layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            viewTypeImage -> {
                val itemView = inflater.inflate(R.layout.cell_certif_image, parent, false)
                ImageHolder(itemView)
            }
            viewTypeSkill -> {
                val itemView = inflater.inflate(R.layout.cell_certif_skill, parent, false)
                SkillHolder(itemView)
            }
            viewTypeNextLevel -> {
                val itemView = inflater.inflate(R.layout.cell_certif_next_level, parent, false)
                NextButtonHolder(itemView)
            }
            else -> {
                val itemView = inflater.inflate(R.layout.cell_certif_skill, parent, false)
                SkillHolder(itemView)
            }
        }
    }

    /**
     * Header row; its views are looked up once when the holder is created and reused each time it
     * is recycled.
     */
    class ImageHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val imageView: ImageView? = itemView.findViewById(R.id.ui_level_image)

        private val labelView: TextView? = itemView.findViewById(R.id.ui_tv_certif_label)

        private val nameView: TextView? = itemView.findViewById(R.id.ui_tv_certif_name)

        private val backButton: Button? = itemView.findViewById(R.id.ui_bt_back_from_certif)

        fun getBackButton(): Button? {
            return backButton
        }

        /**
         * The image is the same drawable for every level; only the label and the tier name change.
         * Example: level 2 with "advanced" shows the title text followed by " 2", and the advanced
         * word with its first letter upper-cased using the root locale. Any tier string other than
         * intermediate, advanced or business shows the beginner word.
         */
        fun bindLevel(level: Int, context: Context, languageLevel: String) {

            val requestBuilder = Glide.with(context).load(R.drawable.img_certif_4).transform(CenterCrop())
            // Throws if the layout has no ui_level_image, because of the non-null assertion.
            requestBuilder.into(this.imageView!!)

            labelView?.text = "${context.getString(R.string.certif_level_title_p1)} $level"

            when (languageLevel) {
                "intermediate" -> {
                    nameView?.text = context.getString(R.string.word_lvl_intermediate).capitalize(Locale.ROOT)
                }
                "advanced" -> {
                    nameView?.text = context.getString(R.string.word_lvl_advanced).capitalize(Locale.ROOT)
                }
                "business" -> {
                    nameView?.text = context.getString(R.string.word_lvl_business).capitalize(Locale.ROOT)
                }
                else -> {
                    nameView?.text = context.getString(R.string.word_lvl_beginner).capitalize(Locale.ROOT)
                }
            }
        }
    }

    /**
     * Row that holds only the button leading to the next level.
     */
    class NextButtonHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val nextButton: Button? = itemView.findViewById(R.id.ui_bt_next)

        fun getNextButton(): Button? {
            return nextButton
        }
    }

    /**
     * Skill row with an image, two texts, three progress bars and four tap targets, which are
     * exposed through getters so the adapter can attach listeners.
     */
    class SkillHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val skillImage: ImageView? = itemView.findViewById(R.id.ui_iv_skill)

        private val labelView: TextView? = itemView.findViewById(R.id.ui_tv_skill_label)

        private val descriptionView: TextView? = itemView.findViewById(R.id.ui_tv_skill_description)

        private val step1Bar: ImageView? = itemView.findViewById(R.id.ui_step1_bar)

        private val step2Bar: ImageView? = itemView.findViewById(R.id.ui_step2_bar)

        private val step3Bar: ImageView? = itemView.findViewById(R.id.ui_step3_bar)

        private val part1Box: LinearLayout? = itemView.findViewById(R.id.ui_part1_box)

        private val part2Box: LinearLayout? = itemView.findViewById(R.id.ui_part2_box)

        private val part3Box: LinearLayout? = itemView.findViewById(R.id.ui_part3_box)

        private val defaultButton: Button? = itemView.findViewById(R.id.ui_bt_default)

        fun getDefaultButton(): Button? {
            return defaultButton
        }

        fun getPart1Box(): LinearLayout? {
            return part1Box
        }

        fun getPart2Box(): LinearLayout? {
            return part2Box
        }

        fun getPart3Box(): LinearLayout? {
            return part3Box
        }

        /**
         * level is the row position; a level outside 1 to 3 leaves the label and description
         * unchanged, which on a recycled view means the text from an earlier bind.
         */
        fun bindSkill(level: Int, context: Context, progress: Int) {
            // Looks up the drawable by name through LanguageHelper; for example, level 2 looks up
            // certif_skill_2.
            val drawableId = LanguageHelper.findDrawableId(context, "certif_skill_$level")

            // dontAnimate turns off Glide's transition, so the image appears without a fade; the
            // assertion on skillImage throws if the view is missing.
            val requestBuilder = Glide.with(context).load(drawableId).centerCrop().dontAnimate()
            requestBuilder.into(skillImage!!)

            when (level) {
                1 -> {
                    labelView?.text = context.getString(R.string.certif_written_label)
                    descriptionView?.text = context.getString(R.string.certif_written_desc)
                }
                2 -> {
                    labelView?.text = context.getString(R.string.certif_oral_comp_label)
                    descriptionView?.text = context.getString(R.string.certif_oral_comp_desc)
                }
                3 -> {
                    labelView?.text = context.getString(R.string.certif_oral_exp_label)
                    descriptionView?.text = context.getString(R.string.certif_oral_exp_desc)
                }
            }

            // Fills the bars from left to right; for example, progress 2 sets bars 1 and 2 to
            // gradient_share and bar 3 to grey. Every branch sets all three bars, so a recycled
            // row never keeps an old bar image. Any value other than 0, 1 or 2 fills all three,
            // the same as 3.
            when (progress) {
                0 -> {
                    step1Bar!!.setImageResource(R.drawable.bg_button_grey_2)
                    step2Bar!!.setImageResource(R.drawable.bg_button_grey_2)
                    step3Bar!!.setImageResource(R.drawable.bg_button_grey_2)
                }
                1 -> {
                    step1Bar!!.setImageResource(R.drawable.gradient_share)
                    step2Bar!!.setImageResource(R.drawable.bg_button_grey_2)
                    step3Bar!!.setImageResource(R.drawable.bg_button_grey_2)
                }
                2 -> {
                    step1Bar!!.setImageResource(R.drawable.gradient_share)
                    step2Bar!!.setImageResource(R.drawable.gradient_share)
                    step3Bar!!.setImageResource(R.drawable.bg_button_grey_2)
                }
                3 -> {
                    step1Bar!!.setImageResource(R.drawable.gradient_share)
                    step2Bar!!.setImageResource(R.drawable.gradient_share)
                    step3Bar!!.setImageResource(R.drawable.gradient_share)
                }
                else -> {
                    step1Bar!!.setImageResource(R.drawable.gradient_share)
                    step2Bar!!.setImageResource(R.drawable.gradient_share)
                    step3Bar!!.setImageResource(R.drawable.gradient_share)
                }
            }
        }
    }

    /**
     * Callbacks for the adapter's clicks; onLevelSelected receives the row position (the skill, 1
     * to 3) and the part, which is 1 to 3 for a part box or 0 for the default button.
     */
    interface ClickListener {
        fun onBackClicked()
        fun onNextClicked()
        fun onLevelSelected(position: Int, skill: Int)
    }
}
