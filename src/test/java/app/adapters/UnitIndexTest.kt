/*
 * Checks which unit each row of the revision and challenge lists shows. The test binds every row
 * of a LessonListAdapter or ChallengeAdapter built with 12 units per level, then reads back the
 * unit number printed in the row's subtitle.
 */
package app.adapters

import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Expression
import app.model.Language
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which unit each lesson row of the revision and challenge lists stands for: the unit whose expressions it shows. */
@RunWith(RobolectricTestRunner::class)
class UnitIndexTest {
    /**
     * Expression n has unitIndex n and the subtitle text "unit n", so the number after the first
     * space identifies the unit.
     */
    private val expressions = ArrayList((1..24).map { Expression().apply { unitIndex = it; sourceExpression = "unit $it"; targetExpression = "u$it" } })

    private fun shownUnits(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, rows: IntRange) = rows.map { row ->
        val holder = adapter.onCreateViewHolder(FrameLayout(TestApp.context), adapter.getItemViewType(row))
        adapter.onBindViewHolder(holder, row)
        // This throws if the subtitle does not end in a number.
        holder.itemView.findViewById<TextView>(R.id.ui_tv_card_subtitle).text.toString().substringAfter(" ").toInt()
    }

    @Test
    fun beginnerRowsSkipEveryThirdUnitAndOtherCoursesFollowTheUnitsFromTheLevelsStart() {
        val lessons = { level: Int, type: String -> LessonListAdapter(TestApp.context, level, type, Language(), expressions, 12) }
        // Level 1 beginner covers units 1 to 12 but drops 3, 6, 9 and 12, which leaves eight rows.
        assertEquals(listOf(1, 2, 4, 5, 7, 8, 10, 11), shownUnits(lessons(1, "beginner"), 1 until lessons(1, "beginner").itemCount))
        // Beginner level 2 starts at unit 13, that is, 12 units per level.
        assertEquals(listOf(13, 14, 16), shownUnits(lessons(2, "beginner"), 1..3))
        // Intermediate level 2 covers units 7 to 12.
        assertEquals(listOf(7, 8, 9, 10, 11, 12), shownUnits(lessons(2, "intermediate"), 1 until lessons(2, "intermediate").itemCount))

        val challenge = { level: Int, type: String -> ChallengeAdapter(TestApp.context, level, type, Language(), expressions, 12) }
        // The beginner challenge list for level 1 stops after five rows, at unit 7.
        assertEquals(listOf(1, 2, 4, 5, 7), shownUnits(challenge(1, "beginner"), 1 until challenge(1, "beginner").itemCount))
        assertEquals(listOf(7, 8, 9, 10, 11), shownUnits(challenge(2, "intermediate"), 1..5))
    }
}
