/*
 * Drives the app's start chain. The splash opens the start screen once even when left and resumed
 * during its wait. A stored user goes from start straight home. A new user goes through onboarding
 * to the course list, where picking a language and then a level creates one user who becomes
 * current and opens home. opened() follows one started intent into the next screen; row() reaches
 * a list row.
 */
package com.jalranix.app_fr

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.progress.PreferencesStore
import app.progress.UserRepository
import app.progress.getSettings
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.Activity.SplashActivity
import com.jalranix.app_fr.Activity.Start.ChooseLanguageActivity
import com.jalranix.app_fr.Activity.Start.OnboardingActivity
import com.jalranix.app_fr.Activity.Start.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartChainTest {
    @Test
    fun splashOpensStartThenAReturningUserGoesHome() {
        TestApp.reset()
        // left and come back to during its wait, the splash opens the start screen once
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // idle() runs the looper for two seconds each time, so the splash's wait runs both while
        // it is stopped and after it resumes.
        controller.pause().stop(); TestApp.idle(); controller.restart().resume(); TestApp.idle()
        val splash = controller.get()
        assertEquals(StartActivity::class.java.name, TestApp.next(splash)!!.component!!.className)
        // next() takes each intent off the list, so null here means no second start.
        assertNull(TestApp.next(splash))
        TestApp.newUser()
        val start = TestApp.start(StartActivity::class.java)
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(start)!!.component!!.className)
    }

    @Test
    fun aNewUserGoesThroughOnboardingToTheCourseListAndHisChoiceCreatesHimAndOpensHome() {
        TestApp.reset()
        val start = TestApp.start(StartActivity::class.java)
        // opened() takes the intent the start button started and runs it, so the onboarding gets
        // the same extras as in the app.
        start.findViewById<View>(R.id.ui_bt_start).performClick()
        val onboarding = opened(start, OnboardingActivity::class.java)
        repeat(3) { onboarding.findViewById<View>(R.id.nextButton).performClick() }
        // back from the last page, the next button shows again
        onboarding.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        assertEquals(View.VISIBLE, onboarding.findViewById<View>(R.id.nextButton).visibility)
        onboarding.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        // From page index 3, skip must open the course list.
        onboarding.findViewById<View>(R.id.skipButton).performClick()
        val choose = opened(onboarding, ChooseLanguageActivity::class.java)
        // Row 1, because row 0 of these lists is their title. idle() lets the level list fill
        // before it is tapped.
        row(choose.findViewById(R.id.RV_CHOOSE_LANG_LIST), 1).performClick()
        TestApp.idle()
        row(choose.findViewById(R.id.RV_CHOOSE_LANG_LEVEL), 1).performClick()

        val users = UserRepository(choose).getAllUsers()
        // Exactly one user exists, built from the picked course at the beginner level.
        assertEquals(listOf("english/spanish/beginner"), users.map { "${it.sourceLanguage}/${it.curTargetLanguage}/${it.curTargetLanguageExp}" })
        assertEquals(users[0].userId, PreferencesStore(choose).currentUserId)
        // The level chosen, index 1, is the one the settings now hold.
        assertEquals(1, getSettings(choose).currentLevel!!.levelIndex)
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(choose)!!.component!!.className)
    }
}

/** The screen [from] opened, checked to be of [type], started as the app starts it. */
fun <T : Activity> opened(from: Activity, type: Class<T>): T {
    // next() takes this intent off the list, so later calls on [from] see only later starts.
    val intent = TestApp.next(from)!!
    assertEquals(type.name, intent.component!!.className)
    // start() points the intent at [type] and runs the looper before the screen is returned.
    return TestApp.start(type, intent)
}

/** The row at [position] of a list on screen (row 0 of the course lists is their title). */
fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
