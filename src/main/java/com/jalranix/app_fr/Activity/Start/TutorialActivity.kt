/*
 * Presents three tutorial slides in a ViewPager with matching indicator dots and a skip button
 * that appears only on the third slide. setupFirstSlide sets up the state for slide one before any
 * page is selected. After that, onPageSelected keeps the dots and the skip button in step with the
 * page, whether the user swipes or taps a dot. TutorialPagerAdapter builds each slide once and
 * keeps it in a field. The close button and the back key return to the start screen, and skip
 * opens language choice.
 */
package com.jalranix.app_fr.Activity.Start

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import base.BaseActivity
import app.billing.ViewIds
import app.fragments.TutorialPageFragment
import app.progress.ActivityNavigator
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R

/**
 * [TutorialActivity] guides users with a slide presentation explaining game concepts.
 *
 */
class TutorialActivity : BaseActivity() {

    /**
     * Assigned in setupViewPager during onCreate.
     */
    private lateinit var pagerAdapter: TutorialPagerAdapter

    // Lifecycle Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        setupFirstSlide()
        setupButtonListeners()
        setupViewPager()
    }

    override fun onBackPressed() {
        ActivityNavigator(this).openStart()
    }

    /**
     * Cached slides, filled lazily by TutorialPagerAdapter.getItem, so repeated requests for the
     * same position return the same fragment.
     */
    private var slide1Fragment: TutorialPageFragment? = null
    private var slide2Fragment: TutorialPageFragment? = null
    private var slide3Fragment: TutorialPageFragment? = null

    /**
     * Must match the three dots and the three branches of getItem and onPageSelected, which treat
     * position 2 as the last slide.
     */
    private val pageCount = 3

    // Listener Setup Methods
    private fun setupButtonListeners() {
        findViewById<Button>(ViewIds.closeButton).setOnClickListener { onFinishClick(it) }
        // No next button is wired here; slides change by swiping or through the dot listeners set
        // in setupViewPager.
        findViewById<Button>(ViewIds.skipButton).setOnClickListener { onSkipClick(it) }
    }

    // Button Click Handlers
    private fun onFinishClick(view: View) {
        val blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<ImageView>(ViewIds.closeIcon).startAnimation(blinkAnimation)
        ActivityNavigator(this).openStart()
    }

    private fun onSkipClick(view: View) {
        val blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<Button>(ViewIds.skipButton).startAnimation(blinkAnimation)
        ActivityNavigator(this).openChooseLanguage()
    }

    // ViewPager Setup
    private fun setupViewPager() {
        pagerAdapter = TutorialPagerAdapter(supportFragmentManager)
        val viewPager = findViewById<ViewPager>(ViewIds.viewPager)
        viewPager.adapter = pagerAdapter

        findViewById<ViewPager>(ViewIds.viewPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Position 2 is the last of the three slides, so the skip button shows there and
                // is hidden on positions 0 and 1.
                if (position == 2) {
                    runOnUiThread { showSkipButton() }
                } else {
                    runOnUiThread { hideSkipButtonOnPage() }
                }

                // Exactly one dot gets the selected drawable; for example, position 1 selects the
                // second dot and clears the first and third.
                when (position) {
                    0 -> {
                        findViewById<ImageView>(ViewIds.firstDot).setImageResource(R.drawable.dot_selected)
                        findViewById<ImageView>(ViewIds.secondDot).setImageResource(R.drawable.dot_non_selected)
                        findViewById<ImageView>(ViewIds.thirdDot).setImageResource(R.drawable.dot_non_selected)
                    }

                    1 -> {
                        findViewById<ImageView>(ViewIds.firstDot).setImageResource(R.drawable.dot_non_selected)
                        findViewById<ImageView>(ViewIds.secondDot).setImageResource(R.drawable.dot_selected)
                        findViewById<ImageView>(ViewIds.thirdDot).setImageResource(R.drawable.dot_non_selected)
                    }

                    2 -> {
                        findViewById<ImageView>(ViewIds.firstDot).setImageResource(R.drawable.dot_non_selected)
                        findViewById<ImageView>(ViewIds.secondDot).setImageResource(R.drawable.dot_non_selected)
                        findViewById<ImageView>(ViewIds.thirdDot).setImageResource(R.drawable.dot_selected)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

            private fun showSkipButton() {
                findViewById<Button>(ViewIds.skipButton).visibility = View.VISIBLE
            }

            private fun hideSkipButtonOnPage() {
                findViewById<Button>(ViewIds.skipButton).visibility = View.INVISIBLE
            }
        })

        // Tapping a dot calls setCurrentItem; when the page actually changes, onPageSelected above
        // updates the dots and the skip button.
        findViewById<ImageView>(ViewIds.firstDot).setOnClickListener { onDotOneClick(it) }
        findViewById<ImageView>(ViewIds.secondDot).setOnClickListener { onDotTwoClick(it) }
        findViewById<ImageView>(ViewIds.thirdDot).setOnClickListener { onDotThreeClick(it) }
    }

    // Dot Navigation Handlers
    private fun onDotOneClick(view: View) {
        findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(0, true)
    }

    private fun onDotTwoClick(view: View) {
        findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(1, true)
    }

    private fun onDotThreeClick(view: View) {
        findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(2, true)
    }

    // Initial Slide Setup
    private fun setupFirstSlide() {
        // Matches what onPageSelected does for position 0, so the first slide shows the right
        // state before any page change.
        findViewById<Button>(ViewIds.skipButton).visibility = View.INVISIBLE // Hide Skip Button
        findViewById<ImageView>(ViewIds.firstDot).setImageResource(R.drawable.dot_selected)

        // Glide is started with the application context, so this image request is tied to the
        // application's lifecycle, not to this activity's.
        Glide.with(applicationContext)
            .load(R.drawable.en_beg_lvl1_001)
            .into(findViewById<ImageView>(ViewIds.slideImage))
    }

    // Pager Adapter
    private inner class TutorialPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int = pageCount

        /**
         * FragmentPagerAdapter calls getItem only when no fragment for that position is attached
         * yet; the null checks also return the cached slide if a position is requested again.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    if (slide1Fragment == null) {
                        slide1Fragment = TutorialPageFragment.newInstance(
                            1,
                            "Gagne un voyage",
                            "Toutes les 10 leçons, tu obtiens un tirage pour gagner 3 jours où l'on parle la langue que tu apprends"
                        )
                    }
                    // Requesting slide 0 also hides the skip button, with the change posted to the
                    // UI thread.
                    runOnUiThread { findViewById<Button>(ViewIds.skipButton).visibility = View.INVISIBLE }
                    slide1Fragment!!
                }

                1 -> {
                    if (slide2Fragment == null) {
                        slide2Fragment = TutorialPageFragment.newInstance(
                            2,
                            "Apprends plus, gagne plus",
                            "Tu obtiens un nouveau tirage chaque 10 leçons, si tu fais 50 leçons, tu auras donc 5 tirages !"
                        )
                    }
                    slide2Fragment!!
                }

                else -> {
                    // Any position other than 0 or 1, which with pageCount 3 means position 2,
                    // builds the third slide.
                    if (slide3Fragment == null) {
                        slide3Fragment = TutorialPageFragment.newInstance(
                            3,
                            "Apprends sans effort",
                            "Grâce à notre méthodologie, tu apprends sans t'en apercevoir !"
                        )
                    }
                    slide3Fragment!!
                }
            }
        }
    }
}
