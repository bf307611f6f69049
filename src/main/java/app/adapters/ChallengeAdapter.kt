/*
 * Builds a list with a fixed number of rows. Row 0 is a static header, and each later row is a
 * numbered lesson card whose subtitle summarises the expressions of one unit. The adapter works
 * out whether each card is unlocked from taskCount and the level string. It passes that flag to
 * ChallengeTaskViewHolder.bind, which draws the lock overlay, and to the row's click handler,
 * which only calls the registered OnCellClickListener for unlocked rows. Call
 * setOnCellClickListener before the rows are bound, because the handler reads clickListener only
 * when a row is tapped.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Expression
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.dropLast
import com.jalranix.app_fr.R
import java.util.Locale

class ChallengeAdapter(private var context: Context, private var level: Int, private var languageLevel: String, private var languageSystem: Language, private var expressions: ArrayList<Expression>, private var taskCount:Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the adapter position of the tapped row, so the first lesson is reported as 1, not
     * 0.
     */
    interface OnCellClickListener{
        fun onCellClick(index: Int)
    }
    /**
     * Stays null until setOnCellClickListener is called; taps then still play the blink animation
     * but notify no one.
     */
    private var clickListener: OnCellClickListener? = null
    private var viewTypeTop: Int = 0
    private val viewTypeTask=1
    private val viewTypeAudio=2
    private val viewTypeCard=3

    fun setOnCellClickListener(listener: OnCellClickListener ) {
        clickListener = listener
    }

    /**
     * Only the header and task types are returned here, so onCreateViewHolder only receives those
     * two in practice.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0){
            viewTypeTop
        }
        else{
            viewTypeTask
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == viewTypeTop) {
            val view = inflater.inflate(R.layout.cell_challenge_top, parent, false)
            TopViewHolder(view)
        }

        else if (viewType == viewTypeTask) {
            val view = inflater.inflate(R.layout.cell_challenge_task, parent, false)
            ChallengeTaskViewHolder(view)
        }

        else if (viewType == viewTypeCard) {
            val view = inflater.inflate(R.layout.cell_lesson_card, parent, false)
            LessonCardViewHolder(view)
        }

        else if (viewType == viewTypeAudio) {
            val view = inflater.inflate(R.layout.cell_revision_lesson_audio, parent, false)
            AudioViewHolder(view)
        }

        else {
            val view = inflater.inflate(R.layout.cell_lesson_card, parent, false)
            ChallengeTaskViewHolder(view)
        }
    }

    /**
     * The count does not depend on expressions or taskCount: one header plus five lesson rows.
     */
    override fun getItemCount(): Int {
        return 6
    }

    /**
     * Position 0 is left unbound because the header has no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        fun onCellClicked() {
            holder.itemView.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.blink
                )
            )
            // Sends the bound position, captured when the row was bound, not a position re-read at
            // tap time.
            clickListener?.onCellClick(position)
        }
        if (position != 0) {
            var isUnlocked=true
            // For "beginner", the last third of taskCount is held back. With taskCount = 6, 6 -
            // 6/3 = 4, so only position 5 is locked. For any other level, positions above
            // taskCount are locked, so taskCount = 3 locks positions 4 and 5.
            if (languageLevel == "beginner"){
                if (position > taskCount - taskCount / 3){
                    isUnlocked=false
                }
            } else{
                if (position > taskCount){
                    isUnlocked=false
                }
            }
            (holder as ChallengeTaskViewHolder).bind(
                context,
                position,
                expressions,
                level,
                languageLevel,
                isUnlocked
            )
            // A listener is set on every bind, so a reused view never keeps the click behaviour of
            // its previous row; locked rows ignore taps.
            holder.itemView.setOnClickListener { if (isUnlocked) onCellClicked() }
        }
    }

    class TopViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val labelView: TextView? = itemView.findViewById(R.id.ui_tv_lesson_label)
        private val descriptionView: TextView? = itemView.findViewById(R.id.ui_tv_lesson_description)
        private val lockFilter: FrameLayout? = itemView.findViewById(R.id.ui_lesson_lock_filter)
    }

    class LessonCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val indexView: TextView? = itemView.findViewById(R.id.ui_tv_card_index)
        private val titleView: TextView? = itemView.findViewById(R.id.ui_tv_card_title)
        private val subtitleView: TextView? = itemView.findViewById(R.id.ui_tv_card_subtitle)
        private val lockFilter: FrameLayout? = itemView.findViewById(R.id.ui_card_lock_filter)
    }

    class ChallengeTaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val indexView: TextView? = itemView.findViewById(R.id.ui_tv_card_index)
        private val titleView: TextView? = itemView.findViewById(R.id.ui_tv_card_title)
        private val subtitleView: TextView? = itemView.findViewById(R.id.ui_tv_card_subtitle)
        private val lockFilter: FrameLayout? = itemView.findViewById(R.id.ui_card_lock_filter)

        private fun buildExpressionSummary(
            expressions: ArrayList<Expression>,
            index: Int,
            languageLevel: String
        ): String {
            // An empty list gives an empty subtitle.
            if(expressions.isNullOrEmpty()){
                return ""
            }
            // The maximum number of matching expressions joined into the summary.
            val joinCounter = when(languageLevel){
                "beginner" -> 3
                else -> 1
            }
            var counter = 0
            var expressionSummary = ""
            (expressions.indices).forEach{
                // Logs every expression visited, including ones from other units, until the loop
                // returns.
                DebugLog.log(this, "FOLLOW - Expression source ${expressions[it].sourceExpression} - target ${expressions[it].targetExpression}")
                val expression = expressions[it]
                // Each match is appended with a trailing ", " and the two dropLast calls are
                // applied before returning. The result stops at the first joinCounter matches in
                // list order.
                if (expression.unitIndex == index){
                    expressionSummary += LanguageHelper.stripParentheses(expression.sourceExpression) + ", "
                    counter++
                    if(counter == joinCounter){
                        return when (joinCounter){
                            // A single expression is cased by LanguageHelper.normalizeCase, while
                            // a joined list only gets its first letter capitalised.
                            1 -> LanguageHelper.normalizeCase(expressionSummary.dropLast().dropLast())
                            else -> expressionSummary.dropLast().dropLast().capitalize(Locale.ROOT)
                        }
                    }
                }
            }
            // This is reached when fewer than joinCounter expressions match, including none, which
            // gives "".
            return when (expressionSummary.isNullOrEmpty()){
                true -> ""
                else -> {
                    when (joinCounter){
                        1 -> LanguageHelper.normalizeCase(expressionSummary.dropLast().dropLast())
                        else -> expressionSummary.dropLast().dropLast().capitalize(Locale.ROOT)
                    }
                }
            }
        }

        fun bind(
            context: Context,
            position: Int,
            tblExpressions: ArrayList<Expression>,
            level: Int,
            languageLevel: String,
            isUnlocked: Boolean
        ) {
            // Beginner rows skip some unit indices using integer division: positions 1 to 5 map to
            // 1, 2, 4, 5 and 7.
            var expressionIndex =
                when (languageLevel) {
                    "beginner" -> position + position.minus(
                        1
                    ).div(2)
                    else -> position
                }

            // This bonus is added per level above 1. For example, level 3 adds 2 × bonus to the
            // unit index.
            val languageBonus= LanguageHelper.getLevelBonus(languageLevel)
            val tblLevelExpressions = when(languageLevel){
                else -> tblExpressions
            }

            // Shift the index into the range of expressions belonging to this level
            expressionIndex += (level.minus(1)) * languageBonus

            // The first expression's target language decides the number format, and an empty list
            // falls back to "english".
            val language = when {
                tblLevelExpressions.isNullOrEmpty() -> "english"
                else -> LanguageHelper.stripLevelSuffix(tblExpressions[0].targetLanguage)
            }

            titleView?.text = context.getString(R.string.word_lesson_singular).capitalize(Locale.ROOT)

            // German and Spanish put a space between the number prefix and the position; other
            // languages join them directly.
            indexView?.text = when (language) {
                "german" -> context.getString(R.string.word_number_short) + " $position"
                "spanish" -> context.getString(R.string.word_number_short) + " $position"
                else -> context.getString(R.string.word_number_short) + position
            }

            subtitleView?.text = buildExpressionSummary(tblExpressions, expressionIndex, languageLevel)

            // The overlay is shown on locked cards and removed on unlocked ones, so a recycled
            // view never keeps a stale state.
            if(lockFilter != null) {
                lockFilter.visibility = if (isUnlocked) View.GONE else View.VISIBLE
            }
        }
    }
}
