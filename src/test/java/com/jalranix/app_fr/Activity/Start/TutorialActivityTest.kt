/*
 * Checks the tutorial: three pager slides, a skip button hidden on the first slide, dots that move
 * the pager and show which slide is selected, skip leading to the course list and close leading to
 * the start screen.
 */
package com.jalranix.app_fr.Activity.Start

import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {
    @Test
    fun threeSlidesWithDotsThenSkipOpensTheCourseListAndCloseTheStartScreen() {
        // Starts with no user stored.
        TestApp.reset()
        val tutorial = TestApp.start(TutorialActivity::class.java)
        assertEquals(3, tutorial.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(View.INVISIBLE, tutorial.findViewById<View>(R.id.skipButton).visibility)
        tutorial.findViewById<View>(R.id.thirdDot).performClick()
        // The pager moves on the main looper, so it has to run before the current item is read.
        TestApp.idle()
        assertEquals(2, tutorial.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // The third dot now shows the selected drawable.
        assertEquals(R.drawable.dot_selected, shadowOf(tutorial.findViewById<ImageView>(R.id.thirdDot).drawable).createdFromResId)
        tutorial.findViewById<View>(R.id.skipButton).performClick()
        assertEquals(ChooseLanguageActivity::class.java.name, TestApp.next(tutorial)!!.component!!.className)
        tutorial.findViewById<View>(R.id.closeButton).performClick()
        // next() takes each started intent off the list, so this call sees the close's intent, not
        // the skip's.
        assertEquals(StartActivity::class.java.name, TestApp.next(tutorial)!!.component!!.className)
    }
}
