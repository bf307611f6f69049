/*
 * Checks which culture cards unlock for a course level and a number of units done. The test builds
 * each card's view holder on a Robolectric activity, binds it, clicks it, and then checks that the
 * lock overlay shows exactly when the click was not reported as an opened card.
 */
package app.adapters

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.model.City
import app.model.Language
import app.model.Lesson
import com.jalranix.app_fr.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CultureAdapterTest {
    /** The cards a tap opens, for a course level and a number of units done; each card's lock shows when it is closed. */
    private fun openCards(level: String, unitsDone: Int): List<Int> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = CultureAdapter(activity, 1, level, Language(), unitsDone, City(), Lesson(), Lesson())
        val opened = ArrayList<Int>()
        adapter.setClickListener(object : CultureAdapter.CultureClickListener {
            override fun onTitleClick() {}
            override fun onCardClick(cardIndex: Int) { opened.add(cardIndex) }
        })
        // Position 0 is skipped. Each later position is expected to reach onCardClick as the same
        // index, so a card counts as open only if its own position was reported.
        for (position in 1 until adapter.itemCount) {
            val holder = adapter.createViewHolder(FrameLayout(activity), adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            holder.itemView.performClick()
            val locked = holder.itemView.findViewById<View>(R.id.ui_card_lock_filter).visibility == View.VISIBLE
            assertEquals("card $position", !opened.contains(position), locked)
        }
        return opened
    }

    @Test
    fun cardsOpenUpToTheUnitsDoneBeginnersToTwoThirdsOfThem() {
        // Beginners open two thirds of the units done, so 6 units opens 4 cards and 0 opens none.
        assertEquals(listOf(1, 2, 3, 4), openCards("beginner", 6))
        assertEquals(listOf<Int>(), openCards("beginner", 0))
        assertEquals(listOf(1, 2, 3), openCards("intermediate", 3))
        // With 12 units done, intermediate opens only 5 cards while advanced opens 8.
        assertEquals((1..5).toList(), openCards("intermediate", 12))
        assertEquals((1..8).toList(), openCards("advanced", 12))
    }
}
