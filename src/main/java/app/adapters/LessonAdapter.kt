/*
 * Lays out a fixed path of lesson cells below a header and styles each lesson by comparing it with
 * the current lesson number given at construction. getItemViewType picks the header for position
 * 0, a plain lesson cell for odd positions, and alternating right and left cells for even ones.
 * onCreateViewHolder inflates the layout for each type, and every non-header cell uses
 * LessonHolder. Binding sets each lesson cell's number and style and installs a click handler that
 * plays a blink animation before notifying an optional LessonClickListener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.jalranix.app_fr.R

class LessonAdapter(private var context: Context, private var currentLesson: Int) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * View type codes shared by getItemViewType and onCreateViewHolder.
     */
    private var topType = 0
    private val kidType = 1
    private val leftType = 2
    private val rightType = 3

    private var clickListener: LessonClickListener? = null

    interface LessonClickListener {
        fun onLessonClick(position: Int)
    }

    fun setClickListener(clickListener: LessonClickListener) {
        this.clickListener = clickListener
    }

    override fun getItemCount(): Int {

        // One header plus lessons 1 to 11, where each position also serves as the lesson number
        // shown.
        return 12
    }

    override fun getItemViewType(position: Int): Int {

        return when {
            position == 0 -> topType
            position % 2 == 1 -> kidType
            // Even positions alternate sides: 2, 6 and 10 use the right layout, and 4 and 8 use
            // the left layout.
            position % 4 == 2 -> rightType
            else -> leftType
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (position == 0){

            val topHolder: LessonTopHolder = holder as LessonTopHolder
            topHolder.bind()

        } else {

            val lessonHolder: LessonHolder = holder as LessonHolder
            // The adapter position is passed as the lesson number, so position 5 displays and is
            // styled as lesson 5.
            lessonHolder.bind(context, position, currentLesson)

            // The handler is replaced on every bind and reports the position it was bound with.
            lessonHolder.itemView.setOnClickListener {

                val blinkAnim: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
                lessonHolder.itemView.startAnimation(blinkAnim)

                // When no listener is set, a tap only plays the blink.
                if (clickListener != null) {
                    (clickListener)!!.onLessonClick(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val holder: ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        when(viewType) {
            topType -> {
                val cellView = inflater.inflate(R.layout.cell_lesson_kid_top, parent, false)
                holder = LessonTopHolder(cellView)
            }
            kidType -> {
                val cellView = inflater.inflate(R.layout.cell_lesson_kid, parent, false)
                holder = LessonHolder(cellView)
            }
            leftType -> {
                val cellView = inflater.inflate(R.layout.cell_lesson_kid_left, parent, false)
                holder = LessonHolder(cellView)
            }
            rightType -> {
                val cellView = inflater.inflate(R.layout.cell_lesson_kid_right, parent, false)
                holder = LessonHolder(cellView)
            }
            else -> {
                // Any unknown type falls back to the plain lesson layout instead of throwing.
                val cellView = inflater.inflate(R.layout.cell_lesson_kid, parent, false)
                holder = LessonHolder(cellView)
            }
        }
        return holder
    }

    class LessonTopHolder(v: View) : ViewHolder(v) {
        private val langView: TextView? = itemView.findViewById(R.id.ui_tv_target_lang)
        private val flagView: ImageView? = itemView.findViewById(R.id.ui_iv_flag)

        fun bind() {

        }
    }

    class LessonHolder(v: View) : ViewHolder(v) {
        private val indexView: TextView? = itemView.findViewById(R.id.ui_tv_lesson_index)
        private val circleView: ImageView? = itemView.findViewById(R.id.ui_iv_lesson_circle)

        // Styles the lesson as the next one to take, a locked one or a completed one
        fun bind(context: Context, position: Int, currentLesson: Int) {
            indexView?.text = position.toString()

            // With currentLesson 3, position 4 gets the first style, positions 5 to 11 the second
            // and positions 1 to 3 the third. The three tests cover every integer, so each bind
            // replaces both the drawable and the text colour left over from a recycled cell.
            if (position == (currentLesson + 1)) {
                circleView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_units_video))
                indexView?.setTextColor(ContextCompat.getColor(context, R.color.jalranix_blackTxt))
            } else if (position > (currentLesson + 1)) {
                circleView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_filter_image_circle))
                indexView?.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else if (position <= currentLesson) {
                circleView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_inner_pink))
                indexView?.setTextColor(ContextCompat.getColor(context, R.color.white))
            }
        }
    }

}
