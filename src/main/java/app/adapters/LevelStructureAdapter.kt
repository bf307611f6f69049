/*
 * Feeds a RecyclerView with seven rows for one course level: row 0 is a header showing the level
 * number, a progress percentage, the next lesson number and a preview of the first lesson, and
 * rows 1 to 6 are lesson cards with a label, an expression preview, a lock icon and a check icon.
 * getItemViewType picks the header or lesson layout by position, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder derives lock and check state from the size of userUnitData
 * and the language level. Both holders build their previews by scanning tblLevelExpressions for
 * expressions whose unitIndex matches a computed lesson number. Header buttons forward taps to a
 * LevelClickListener, which must be set through setClickListener before any tap.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.CourseRecord
import app.model.Expression
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.dropLast
import app.utils.StringUtils
import com.jalranix.app_fr.R
import java.util.Locale

class LevelStructureAdapter(private val context: Context,
                            private val oCurLevel: CourseRecord,
                            private val currentUser: UserAccount,
                            private val languageLevel: String,
                            private val userUnitData: ArrayList<UnitViewStats>,
                            private val levelCount: Int,
                            private val tblLevelExpressions: ArrayList<Expression>,
                            private val oCurLanguageSystem: Language,
                            private val progress: Float) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder;
     * LESSON_COUNT fixes the number of lesson rows whatever the size of userUnitData.
     */
    companion object {
        private const val FORMAT_TYPE_TOP = 1
        private const val FORMAT_TYPE_LESSON = 2
        private const val LESSON_COUNT = 6
    }

    /**
     * Declared lateinit, so a tap on any header button before setClickListener has run throws
     * UninitializedPropertyAccessException when onBurgerClick, onCityClick or onStartClick reads
     * it.
     */
    private lateinit var minimalClickListener: LevelClickListener

    /**
     * Configure le gestionnaire de clics pour cet adaptateur
     */
    fun setClickListener(_clickListener: LevelClickListener){
        minimalClickListener = _clickListener
    }

    /**
     * Position 0 is the header and every other position is a lesson row, the same split as in
     * getItemViewType, so the casts to TopHolder and LessonHolder hold only while the two stay in
     * step.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            // userUnitData is used here only for its size: with 3 entries the start state is
            // enabled and the header announces lesson 4, while an empty list disables it and
            // announces lesson 1.
            val numberOfLessons = userUnitData.size
            val enableStart: Boolean = numberOfLessons > 0
            val transitionToIndex = numberOfLessons + 1
            val topHolder: TopHolder = holder as TopHolder
            // enableStart lands in the isLocked parameter of TopHolder.bind, where it only toggles
            // the first-lesson check icon.
            topHolder.bind(context, oCurLevel.levelIndex, progress, transitionToIndex, tblLevelExpressions, languageLevel, enableStart)

            // Burger and city buttons both lead to onPrimaryAction, and only the start button
            // leads to onStartAction; the safe call attaches nothing when the layout has no such
            // view.
            topHolder.burgerButton?.setOnClickListener { view -> onBurgerClick(this, view)}
            topHolder.cityButton?.setOnClickListener { view -> onCityClick(this, view)}
            topHolder.startButton?.setOnClickListener { view -> onStartClick(this, view)}
        } else {
            val numberOfLessons = userUnitData.size
            // By default a lesson row is unlocked when its position does not exceed the
            // userUnitData size; at beginner level the limit becomes size minus size / 3 with
            // integer division, so with 6 entries it is 6 - 2 = 4 and positions 5 and 6 stay
            // locked.
            var isUnlockedForUser = position <= numberOfLessons
            if (languageLevel == "beginner") {
                val numberOfFirstLessonsToUnlock = numberOfLessons - numberOfLessons / 3
                isUnlockedForUser = position <= numberOfFirstLessonsToUnlock
            }
            // Lesson rows start at position 1, so lessonIndex runs from 2 to 7 and the check icon
            // appears only on position 1, where lessonIndex is 2.
            val lessonIndex = position + 1
            val showCheck = lessonIndex == 1 || lessonIndex == 2
            val lessonHolder: LessonHolder = holder as LessonHolder
            lessonHolder.bind(context, lessonIndex, tblLevelExpressions, oCurLevel.levelIndex, languageLevel, isUnlockedForUser, showCheck)
        }
    }

    /**
     * Inflates the header layout for FORMAT_TYPE_TOP and the lesson layout for any other view
     * type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder : RecyclerView.ViewHolder
        if (viewType == FORMAT_TYPE_TOP) {
            viewHolder = TopHolder(inflater.inflate(R.layout.cell_structure_top_2, parent, false))
        } else {
            viewHolder = LessonHolder(inflater.inflate(R.layout.cell_structure_lesson_2, parent, false))
        }
        return viewHolder
    }

    /**
     * One header row plus LESSON_COUNT lesson rows, so 7 rows in all.
     */
    override fun getItemCount(): Int {
        return LESSON_COUNT + 1
    }

    override fun getItemViewType(position: Int): Int {
        val formatType: Int
        if (position == 0) {
            formatType = FORMAT_TYPE_TOP
        } else {
            formatType = FORMAT_TYPE_LESSON
        }
        return formatType
    }

    /**
     * The adapter argument is always the adapter itself, passed from the click lambdas, and the
     * view argument is not read.
     */
    private fun onBurgerClick(adapter: LevelStructureAdapter, view: View?) {
        adapter.minimalClickListener.onPrimaryAction()
    }

    private fun onCityClick(adapter: LevelStructureAdapter, view: View?) {
        adapter.minimalClickListener.onPrimaryAction()
    }

    private fun onStartClick(adapter: LevelStructureAdapter, view: View?) {
        adapter.minimalClickListener.onStartAction()
    }
    /**
     * Holds the header row views; the three buttons are readable from the adapter so it can attach
     * click handlers, while labels and images are set only through bind.
     */
    class TopHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var background: ImageView? = null
        var burgerButton: Button? = null
            private set
        var cityButton: Button? = null
            private set
        private var cityLabel: TextView? = null
        private var languageLevelLabel: TextView? = null
        private var levelLabel: TextView? = null
        private var nextLessonLabel: TextView? = null
        private var progressLabel: TextView? = null
        var startButton: Button? = null
            private set
        private var firstLessonLabel: TextView? = null
        private var firstLessonDescription: TextView? = null
        private var firstLessonLock: ImageView? = null
        private var firstLessonCheck: ImageView? = null

        /**
         * Each lookup yields null when the inflated layout lacks that id, which is why every later
         * access goes through a safe call.
         */
        init {
            background = view.findViewById<ImageView?>(R.id.ui_iv_background)
            burgerButton = view.findViewById<Button?>(R.id.ui_bt_burger)
            cityButton = view.findViewById<Button?>(R.id.ui_bt_city)
            cityLabel = view.findViewById<TextView?>(R.id.ui_tv_level_city)
            languageLevelLabel = view.findViewById<TextView?>(R.id.ui_tv_language_level)
            levelLabel = view.findViewById<TextView?>(R.id.ui_tv_level)
            nextLessonLabel = view.findViewById<TextView?>(R.id.ui_tv_next_lesson)
            progressLabel = view.findViewById<TextView?>(R.id.ui_tv_level_progress)
            startButton = view.findViewById<Button?>(R.id.ui_bt_start)
            firstLessonLabel = view.findViewById<TextView?>(R.id.ui_tv_first_lesson_label)
            firstLessonDescription = view.findViewById<TextView?>(R.id.ui_tv_first_lesson_description)
            firstLessonLock = view.findViewById<ImageView?>(R.id.ui_iv_first_lesson_lock)
            firstLessonCheck = view.findViewById<ImageView?>(R.id.ui_iv_first_lesson_check)
        }

        /**
         * Fills the header with the level label, a next-lesson label built from
         * indexForNextLesson, the progress text and a first-lesson preview; isLocked only drives
         * the first-lesson check icon, and the first-lesson lock icon is always hidden.
         */
        fun bind(context: Context, levelIndex: Int, progress: Float, indexForNextLesson: Int, tblLevelExpressions: ArrayList<Expression>, languageLevel: String,  isLocked: Boolean) {
            levelLabel?.text = context.getString(R.string.word_level_singular) + " " + levelIndex
            nextLessonLabel?.text = StringUtils.capitalize(context.getString(R.string.word_lesson_singular), Locale.ROOT) + " " + indexForNextLesson
            // progress is divided by 10 and truncated toward zero: 456.7 becomes 45 and shows as
            // 45%.
            val progressPercent = (progress / 10).toInt()
            progressLabel?.text = "$progressPercent%"
            // Both branches compute the same value, the first unit number of this level in the
            // expression table, with getLevelBonus as the step per level: for levelIndex 3 and a
            // bonus of 4 it is 1 + 2 * 4 = 9.
            val numberOfLessonToUnlock: Int = LanguageHelper.getLevelBonus(languageLevel)
            var firstLessonIndex = 1
            if (languageLevel == "beginner") {
                firstLessonIndex = 1 + (levelIndex - 1) * numberOfLessonToUnlock
            } else {
                firstLessonIndex = 1 + (levelIndex - 1) * numberOfLessonToUnlock
            }
            // The label always reads lesson 1, while the preview text below it is looked up with
            // the level-wide firstLessonIndex.
            firstLessonLabel?.text = StringUtils.capitalize(context.getString(R.string.word_lesson_singular), Locale.ROOT) + " 1"
            firstLessonDescription?.text = buildFirstLessonText(tblLevelExpressions, firstLessonIndex, languageLevel)
            firstLessonLock?.visibility = View.INVISIBLE
            firstLessonCheck?.visibility = if (isLocked) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Returns the first source expression, or the first three at beginner level, whose
         * unitIndex equals index, with parentheses stripped and joined by commas, or an empty
         * string when the list is empty or nothing matches. A single expression goes through
         * normalizeCase and several are capitalized with Locale.ROOT: three beginner matches a, b
         * and c build "a, b, c, " before the two dropLast passes and the case change.
         */
        private fun buildFirstLessonText(list: ArrayList<Expression>, index: Int, languageLevel: String): String {
            if (list.size == 0)
                return ""

            var numberOfExpressionsPerLesson = 1
            if (languageLevel == "beginner") {
                // il y a 3 expression par leçon au niveau débutant
                numberOfExpressionsPerLesson = 3
            }
            var result = ""
            var expressionCountForTargetedLesson = 0
            // List order decides which expressions make the preview; the loop stops as soon as the
            // per-lesson count is reached, so later matches are ignored.
            for (expression in list) {
                // Logs once per expression scanned, so a large table produces as many log lines on
                // every bind.
                DebugLog.log(this,"FOLLOW - Expression source: " + expression.sourceExpression + " - target: " + expression.targetExpression + " - expression unitIndex " + expression.unitIndex + " - indexOfUnitToExtract " + index)
                if (expression.unitIndex == index) {
                    result += LanguageHelper.stripParentheses(expression.sourceExpression) + ", "
                    expressionCountForTargetedLesson++
                    if (expressionCountForTargetedLesson == numberOfExpressionsPerLesson) {
                        break
                    }
                }
            }
            if (result.isEmpty())
                return ""
            if (numberOfExpressionsPerLesson == 1)
                result = LanguageHelper.normalizeCase(dropLast(dropLast(result)))
            else
                result = StringUtils.capitalize(dropLast(dropLast(result)), Locale.ROOT)
            return result
        }
    }

    /**
     * Holds one lesson card; lockFilter is looked up but bind never changes it.
     */
    class LessonHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var lessonLabel: TextView? = null
        private var lessonDescription: TextView? = null
        private var lockFilter: FrameLayout? = null
        private var lessonLock: ImageView? = null
        private var checkIcon: ImageView? = null

        init {
            lessonLabel = view.findViewById<TextView?>(R.id.ui_tv_lesson_label)
            lessonDescription = view.findViewById<TextView?>(R.id.ui_tv_lesson_description)
            lockFilter = view.findViewById<FrameLayout?>(R.id.ui_card_lock_filter)
            lessonLock = view.findViewById<ImageView?>(R.id.ui_iv_lesson_lock)
            checkIcon = view.findViewById<ImageView?>(R.id.ui_iv_check)
        }

        /**
         * Maps the on-screen lessonIndex to the unitIndex used in tblLevelExpressions, fills the
         * label and preview, shows the lock icon when the lesson is not unlocked and shows the
         * check icon when showCheck is set.
         */
        fun bind(context: Context, lessonIndex: Int, tblLevelExpressions: ArrayList<Expression>, curLevelIndex: Int, languageLevel: String, isUnlocked: Boolean, showCheck: Boolean) {
            val bonusLessonNumber: Int = LanguageHelper.getLevelBonus(languageLevel)
            val lessonIndexInDb: Int
            // At beginner level (lessonIndex - 1) / 2 skips one unit after every two lessons: with
            // curLevelIndex 2 and a bonus of 9, lessonIndex 4 maps to 4 + 1 + 9 = 14 and
            // lessonIndex 5 to 5 + 2 + 9 = 16. At other levels only the level shift is added, so
            // lessonIndex 4 maps to 13.
            if (languageLevel == "beginner") {
                lessonIndexInDb = lessonIndex + (lessonIndex - 1) / 2 + (curLevelIndex - 1) * bonusLessonNumber
            } else {
                lessonIndexInDb = lessonIndex + (curLevelIndex - 1) * bonusLessonNumber
            }
            DebugLog.log(this,"FOLLOW - lessonIndex ${lessonIndex} - lessonIndexInDb ${lessonIndexInDb} - curLevelIndex ${curLevelIndex}")
            if (tblLevelExpressions.size > 0) {
                LanguageHelper.stripLevelSuffix(tblLevelExpressions[0].targetLanguage)
            }
            // The label shows lessonIndex while the preview uses lessonIndexInDb, so the number on
            // screen and the unit it previews can differ.
            lessonLabel?.text = StringUtils.capitalize(context.getString(R.string.word_lesson_singular), Locale.ROOT) + " " + lessonIndex
            lessonDescription?.text = buildLessonText(tblLevelExpressions, lessonIndexInDb, languageLevel)
            lessonLock?.visibility = if (isUnlocked) View.INVISIBLE else View.VISIBLE
            checkIcon?.visibility = if (showCheck) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Same selection as TopHolder.buildFirstLessonText: up to one expression, or three at
         * beginner level, with a matching unitIndex, comma-joined and case-adjusted, or an empty
         * string when nothing matches.
         */
        private fun buildLessonText(list: ArrayList<Expression>, index: Int, languageLevel: String): String {
            if (list.size == 0) return ""
            var numberOfExpressionsPerLesson = 1
            if (languageLevel == "beginner") {
                // il y a 3 expression par leçon au niveau débutant
                numberOfExpressionsPerLesson = 3
            }
            var result = ""
            var expressionCountForTargetedLesson = 0
            for (expression in list) {
                DebugLog.log(this,"FOLLOW - Expression source: ${expression.sourceExpression} - target: " + expression.targetExpression)
                if (expression.unitIndex == index) {
                    result += "${LanguageHelper.stripParentheses(expression.sourceExpression)}, "
                    expressionCountForTargetedLesson++
                    if (expressionCountForTargetedLesson == numberOfExpressionsPerLesson) {
                        break
                    }
                }
            }
            if (result.isEmpty()) return ""
            if (numberOfExpressionsPerLesson == 1) {
                result = LanguageHelper.normalizeCase(dropLast(dropLast(result)))
            } else result = StringUtils.capitalize(dropLast(dropLast(result)), Locale.ROOT)
            return result
        }
    }

    /**
     * Implemented by the screen hosting the adapter; neither callback takes arguments, so the
     * receiver cannot tell a burger tap from a city tap.
     */
    interface LevelClickListener {
        /**
         * Réagit au clic sur le bouton d'action principale
         */
        fun onPrimaryAction()

        /**
         * Réagit au clic sur le bouton de démarrage
         */
        fun onStartAction()
    }
}
