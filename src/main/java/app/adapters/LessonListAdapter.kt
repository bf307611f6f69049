/*
 * Fills a RecyclerView with one header row followed by lesson cards for a single level of a
 * course. Position 0 is bound as a RevisionTopViewHolder that shows the level image, the title and
 * the previous/next level controls. Every later position is bound as a LessonCardViewHolder, whose
 * subtitle lists the expressions whose unitIndex matches that card. Clicks go to the one
 * OnCellClickListener set through setClickListener, after a blink animation. updateData replaces
 * the expressions, level and unlock limit together and rebinds every row, so lock states and unit
 * numbers are recomputed from the new values.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jalranix.app_fr.R

import app.model.Expression
import app.model.Language

import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.dropLast

import java.util.Locale

import com.bumptech.glide.load.resource.bitmap.CenterCrop

/**
 * languageLevel sets the row count, the unlock rule and how many expressions one card summarises.
 * unlockedLimit is compared with card positions to decide which cards are unlocked.
 */
class LessonListAdapter(private var context: Context, private var level: Int, private var languageLevel: String, private var oCurLanguageSystem: Language, private var tblExpressions: ArrayList<Expression>, private var unlockedLimit: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These type codes are shared by getItemViewType and onCreateViewHolder. They must stay in
     * step, because onBindViewHolder casts the holder by position.
     */
    private val viewTypeTop = 0
    private val viewTypeLesson = 1
    private val viewTypeAudio = 2
    private val viewTypeCard = 3

    /**
     * This stays null until setClickListener is called. Every callback goes through a safe call,
     * so an earlier click only plays the animation.
     */
    private var clickListener: OnCellClickListener? = null

    /**
     * onLessonClick receives the adapter position, so the first lesson arrives as 1 because
     * position 0 is the header.
     */
    interface OnCellClickListener {
        fun onCertifBackClick()
        fun onReviewAllClick()
        fun onPreviousLevelClick()
        fun onNextLevelClick()
        fun onLessonClick(position: Int)
    }

    fun setClickListener(_clickListener: OnCellClickListener) {
        this.clickListener = _clickListener
    }

    /**
     * Only position 0 is the header, and onBindViewHolder's casts rely on this same split.
     */
    override fun getItemViewType(position: Int): Int {
        when (position) {
            0 -> return viewTypeTop
            else -> return viewTypeLesson
        }
    }

    /**
     * notifyDataSetChanged rebinds every row. This is needed because a new unlockedLimit can
     * change the lock of any card, and a new level shifts every card's unitIndex. languageLevel
     * and context keep their constructor values.
     */
    fun updateData(newTblExpressions: ArrayList<Expression>, newLevel: Int, newUnlockedLimit: Int) {
        tblExpressions = newTblExpressions
        level = newLevel
        unlockedLimit = newUnlockedLimit
        notifyDataSetChanged()
    }

    /**
     * The count includes the header row, so 9 gives eight cards (positions 1 to 8) and 7 gives
     * six. It does not depend on tblExpressions, and a card with no matching expressions gets an
     * empty subtitle.
     */
    override fun getItemCount(): Int {
        // Nombre de lignes selon le niveau de langue
        when (languageLevel) {
            "beginner" -> return 9
            "intermediate" -> return 7
            "advanced" -> return 9
            "business" -> return 7
            else -> return 9
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            0 -> {
                val revisionHolder = holder as RevisionTopViewHolder

                // The listeners below are set again on every bind, replacing those already on the
                // same buttons.
                revisionHolder.bindRevisionTop(context, level, oCurLanguageSystem, languageLevel, unlockedLimit)

                // Bouton retour certif
                revisionHolder.certifBackButton?.setOnClickListener { view: View ->
                    val animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    view.startAnimation(animation)
                    clickListener?.onCertifBackClick()
                }

                // Bouton Review All
                revisionHolder.reviewAllButton?.setOnClickListener { view: View ->
                    // Garde-fou : aucune action si rien n'est déverrouillé
                    if (unlockedLimit > 0) {
                        // The guard reads the adapter's unlockedLimit at click time, not at bind
                        // time, so a later updateData takes effect even before this row is
                        // rebound.
                        val animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                        view.startAnimation(animation)
                        clickListener?.onReviewAllClick()
                    }
                }

                revisionHolder.previousLevelButton?.setOnClickListener { view: View ->
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    // The blink plays on the bubble image beside the button rather than on the
                    // tapped button.
                    revisionHolder.previousBubbleView?.startAnimation(animation)
                    clickListener?.onPreviousLevelClick()
                }

                revisionHolder.nextLevelButton?.setOnClickListener { view: View ->
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    revisionHolder.nextBubbleView?.startAnimation(animation)
                    clickListener?.onNextLevelClick()
                }
            }

            else -> {
                // Leçons (cartes débloquées / verrouillées)
                val cardHolder = holder as LessonCardViewHolder

                // Bornes de déverrouillage
                val isUnlocked = if (languageLevel == "beginner") {
                    // For beginner, a third of the limit is taken off with integer division. A
                    // limit of 9 gives 9 - 3 = 6, so positions 1 to 6 unlock, and 10 gives 10 - 3
                    // = 7. Other levels unlock positions 1 to unlockedLimit. A limit of 0 locks
                    // every card, since cards start at position 1.
                    position <= (unlockedLimit - unlockedLimit / 3)
                } else {
                    position <= unlockedLimit
                }

                cardHolder.bindLesson(context, position, tblExpressions, level, languageLevel, isUnlocked)

                // Listener: capture isUnlocked dans une lambda
                holder.itemView.setOnClickListener { view: View ->
                    if (isUnlocked) {
                        // Unlike the header's guard, isUnlocked and position are the values
                        // captured at this bind.
                        val animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                        view.startAnimation(animation)
                        clickListener?.onLessonClick(position)
                    }
                }
            }
        }
    }


    /**
     * Every branch inflates with attachToRoot false, leaving attachment to the RecyclerView. An
     * unknown viewType falls back to a lesson card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when {
            viewType == viewTypeTop -> {
                val view = inflater.inflate(R.layout.cell_revision_top, parent, false)
                RevisionTopViewHolder(view)
            }
            viewType == viewTypeLesson -> {
                val view = inflater.inflate(R.layout.cell_lesson_card, parent, false)
                LessonCardViewHolder(view)
            }
            viewType == viewTypeCard -> {
                val view = inflater.inflate(R.layout.cell_lesson_card, parent, false)
                CardViewHolder(view)
            }
            viewType == viewTypeAudio -> {
                val view = inflater.inflate(R.layout.cell_revision_lesson_audio, parent, false)
                LessonAudioViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.cell_lesson_card, parent, false)
                LessonCardViewHolder(view)
            }
        }
    }

    /**
     * Views are looked up once, when the holder is built. The buttons and bubbles are public so
     * the adapter can attach listeners and animations to them.
     */
    class RevisionTopViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // View Elements
        private val levelImage: ImageView? = view.findViewById(R.id.ui_level_image)
        private val titleText: TextView? = view.findViewById(R.id.ui_tv_revision_title)
        private val levelIndexText: TextView? = view.findViewById(R.id.ui_tv_level_index)

        // Listeners
        val certifBackButton: Button? = view.findViewById(R.id.ui_bt_back_from_certif)
        val reviewAllButton: Button? = view.findViewById(R.id.ui_bt_review_all)
        val previousLevelButton: Button? = view.findViewById(R.id.ui_bt_previous_level)
        val nextLevelButton: Button? = view.findViewById(R.id.ui_bt_next_level)

        // Animations
        private val previousArrowView: ImageView? = view.findViewById(R.id.ui_iv_arrow_previous)
        val previousBubbleView: ImageView? = view.findViewById(R.id.ui_iv_bubble_previous)
        private val nextArrowView: ImageView? = view.findViewById(R.id.ui_iv_arrow_next)
        val nextBubbleView: ImageView? = view.findViewById(R.id.ui_iv_bubble_next)

        fun bindRevisionTop(
            context: Context,
            level: Int,
            oCurLanguageSystem: Language,
            languageLevel: String,
            unlockedLimit: Int
        ) {
            // Image
            var levelResId = LanguageHelper.findLevelImage(context, oCurLanguageSystem.targetCode, languageLevel, level)
            // Glide loads whatever findLevelImage returned into levelImage, center-cropped to fill
            // it.
            Glide.with(context)   // Getting the current class context
                .load(levelResId)   // Getting the asset link
                .transform(CenterCrop())    // Transformation
                .into(levelImage!!)   // Refers to the target Imageview

            // capitalize uppercases only the first character of the title, while the button label
            // is uppercased in full.
            titleText?.text = context.getString(R.string.word_revision).capitalize(Locale.ROOT)
            reviewAllButton?.text = context.getString(R.string.random_review_btn).uppercase(Locale.ROOT)
            // The level number follows the localized word and a space, so level 3 ends in " 3".
            levelIndexText?.text = context.getString(R.string.word_level_singular) + " " + level

            // Previous Level
            previousArrowView?.isVisible = (level > 1)
            // All three previous-level views share the test level > 1, so level 1 hides them all.
            previousBubbleView?.isVisible = (level > 1)
            previousLevelButton?.isVisible = (level > 1)

            // Next Level
            var lessonCount = LanguageHelper.getLessonCount(oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName)
            // Both conditions must hold: unlockedLimit must equal exactly the bonus for this
            // language level, and level must be below the count from getLessonCount. Otherwise all
            // three next-level views are hidden.
            if (unlockedLimit == LanguageHelper.getLevelBonus(languageLevel) && level < lessonCount) {
                nextArrowView?.isVisible = true
                nextBubbleView?.isVisible = true
                nextLevelButton?.isVisible = true
            } else {
                nextArrowView?.isVisible = false
                nextBubbleView?.isVisible = false
                nextLevelButton?.isVisible = false
            }
        }

    }

    // Lesson Audio - Elements withoud language
    class LessonAudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * This holder only looks up its views and has no bind method, so its rows show the layout
         * as inflated.
         */
        private val lessonLabel: TextView? = view.findViewById(R.id.ui_tv_lesson_label)
        private val lessonDescription: TextView? = view.findViewById(R.id.ui_tv_lesson_description)
        private val lessonLockFilter: FrameLayout? = view.findViewById(R.id.ui_lesson_lock_filter)

    }

    // Not used actually - Lesson Card - Elements without language NOR number
    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Like the audio holder, it only looks up its views and sets nothing on them.
         */
        private val cardIndex: TextView? = view.findViewById(R.id.ui_tv_card_index)
        private val cardTitle: TextView? = view.findViewById(R.id.ui_tv_card_title)
        private val cardSubtitle: TextView? = view.findViewById(R.id.ui_tv_card_subtitle)
        private val cardLockFilter: FrameLayout? = view.findViewById(R.id.ui_card_lock_filter)

    }

    // Lesson Card - Elements with language AND number
    class LessonCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val cardIndex: TextView? = view.findViewById(R.id.ui_tv_card_index)
        private val cardTitle: TextView? = view.findViewById(R.id.ui_tv_card_title)
        private val cardSubtitle: TextView? = view.findViewById(R.id.ui_tv_card_subtitle)
        private val cardLockFilter: FrameLayout? = view.findViewById(R.id.ui_card_lock_filter)

        /**
         * The list is scanned in order. Each expression with a matching unitIndex is appended
         * after stripParentheses, followed by ", ". The scan stops once subLessons matches are
         * found: 3 for beginner, 1 otherwise. The imported dropLast is then applied twice to the
         * buffer. With one sub-lesson the text goes through normalizeCase, while with several only
         * the first character is uppercased.
         */
        private fun buildExpressionText(list: ArrayList<Expression>, unitIndex: Int, languageLevel: String): String {
            // Handle empty list
            if (list.size == 0) return "";
            // Number of sub-lessons
            val subLessons = if (languageLevel == "beginner") 3 else 1
            // Init
            var buffer = ""
            // count counts only matching expressions, and the early return compares it with
            // subLessons.
            var count = 0

            for (expression in list) {  // 'list' est une liste de 'Expression'
                // Every expression is logged, matching or not, until a return ends the loop.
                DebugLog.log(this, "FOLLOW - Expression source ${expression.sourceExpression} - target ${expression.targetExpression}")
                // On trouve l'expression correspondant à l'unité que l'ont souhaite display sur la Leçon
                if (expression.unitIndex == unitIndex) {
                    buffer +=  LanguageHelper.stripParentheses(expression.sourceExpression) + ", "
                    count++
                    if (count == subLessons) {
                        var result = buffer.dropLast().dropLast()
                        if (subLessons==1) {
                            return LanguageHelper.normalizeCase(result)
                        } else {
                            return result.capitalize(Locale.ROOT) // Majuscule initiale si sous-leçons multiples
                        }
                    }
                }
            }

            // If nothing found
            if (buffer.isEmpty()) return ""

            // If number of sub-lessons < optimal number (fallback)
            var result = buffer.dropLast().dropLast()
            // This is reached when fewer than subLessons matches exist. For example, a beginner
            // unit with two matches still shows both, cased the same way as a full set.
            return if (subLessons == 1) {
                LanguageHelper.normalizeCase(result)
            } else {
                result.capitalize(Locale.ROOT)
            }
        }

        fun bindLesson(context: Context, position: Int, tblLevelExpressions: ArrayList<Expression>,
                       level: Int, languageLevel: String, isUnlocked: Boolean) {

            // bonus is the unit offset added per level, for both rules below.
            val bonus = LanguageHelper.getLevelBonus(languageLevel)
            // For beginner, (position - 1) / 2 skips a unit at every odd position from 3 on. At
            // level 1, positions 1 to 6 give units 1, 2, 4, 5, 7, 8, and level 2 adds bonus to
            // each. Other levels map position to position plus (level - 1) * bonus.
            val unitIndex = if (languageLevel == "beginner") {
                position + (position - 1) / 2 + (level - 1) * bonus
            } else {
                position + (level - 1) * bonus
            }
            // Only the first expression's targetLanguage is used, after stripLevelSuffix. An empty
            // list falls back to "english".
            val targetLanguage = if (tblLevelExpressions.size > 0) LanguageHelper.stripLevelSuffix(tblLevelExpressions[0].targetLanguage) else "english"

            // Titles
            cardTitle?.text = context.getString(R.string.word_lesson_singular).capitalize(Locale.ROOT)

            // Lesson index
            cardIndex?.text = if (targetLanguage == "german" || targetLanguage == "spanish")
                // For german and spanish a space separates the short number word from the
                // position. Other languages join them directly.
                context.getString(R.string.word_number_short) + " " + position
            else
                context.getString(R.string.word_number_short) + position

            // Recap expressions
            cardSubtitle?.text = buildExpressionText(tblLevelExpressions, unitIndex, languageLevel)

            // Visibility of lock
            cardLockFilter?.isVisible = !isUnlocked
        }

    }

}
