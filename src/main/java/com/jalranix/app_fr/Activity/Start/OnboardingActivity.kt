/*
 * Shows a four-page swipeable onboarding pager with a progress bar and footer controls that change
 * on the last page. OnboardingPagerAdapter builds one OnboardingPageFragment per page, numbered
 * from 1. Every page change, whether from a swipe or the next button, goes through onPageSelected,
 * which keeps currentPage in step, drives animateProgress and swaps between the paging controls
 * and the finishing controls. The close button and the back key return to the start screen, and
 * the skip button, visible only on the last page, opens language choice.
 */
package com.jalranix.app_fr.Activity.Start

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import base.BaseActivity
import app.billing.ViewIds
import app.fragments.OnboardingPageFragment
import app.progress.ActivityNavigator
import app.progress.ProgressBarAnimation
import com.jalranix.app_fr.R

/**
 * [OnboardingActivity] guides first-time users through onboarding steps introducing the app.
 *
 */
class OnboardingActivity : BaseActivity() {

    /**
     * Assigned in setupViewPager, which onCreate calls before any page event can arrive.
     */
    private lateinit var pagerAdapter: OnboardingPagerAdapter

    // Constants
    private val pageCount = 4

    // Navigation state
    private var progressTarget = 0f
    /**
     * Holds the value the last animation ended on, so the next animation starts from there and not
     * from zero.
     */
    private var previousProgress = 0f
    /**
     * 1-based page number; the pager index is always currentPage - 1. The next button and
     * onPageSelected (swipes) both set it.
     */
    private var currentPage = 1
    private var totalLessons = 4 // Set to number of pages

    /**
     * getCount returns pageCount, so changing pageCount alone changes how many pages the pager
     * offers.
     */
    private inner class OnboardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = pageCount

        /**
         * Pager positions are 0-based but fragments take a 1-based page number, so position 0
         * builds page 1.
         */
        override fun getItem(position: Int): Fragment {
            return OnboardingPageFragment.newInstance(position + 1)
        }
    }

    // Lifecycle Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // The skip button starts hidden, and only onPageSelected on the last page shows it again.
        hideSkipButton()
        setupButtonListeners()
        setupViewPager()
    }

    override fun onBackPressed() {
        ActivityNavigator(this).openStart()
    }

    private fun hideSkipButton() {
        findViewById<Button>(ViewIds.skipButton).visibility = View.INVISIBLE
    }

    // Listener Setup Methods
    private fun setupButtonListeners() {
        findViewById<Button>(ViewIds.closeButton).setOnClickListener { onFinishClick(it) }
        findViewById<Button>(ViewIds.skipButton).setOnClickListener { onSkipClick(it) }
        findViewById<Button>(ViewIds.nextButton).setOnClickListener { onNextPageClick(it) }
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

    /**
     * Moves one page forward; the resulting onPageSelected call sets currentPage again from the
     * new position and updates the progress bar and the buttons.
     */
    private fun onNextPageClick(view: View) {
        currentPage++
        findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(currentPage - 1, true)
    }

    // ViewPager Setup
    private fun setupViewPager() {
        pagerAdapter = OnboardingPagerAdapter(supportFragmentManager)
        val viewPager = findViewById<ViewPager>(ViewIds.viewPager)
        viewPager.adapter = pagerAdapter

        findViewById<ViewPager>(ViewIds.viewPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) { }

            override fun onPageSelected(position: Int) {
                currentPage = position + 1
                animateProgress(currentPage)
                // With pageCount 4, position 3 is the last page, and it swaps the next arrow, next
                // button and footer for the skip button; any earlier page restores them.
                if (currentPage == pageCount) {
                    runOnUiThread { showFinishButtons() }
                } else {
                    runOnUiThread { showPagingButtons() }
                }
            }

            override fun onPageScrollStateChanged(state: Int) { }

            private fun showFinishButtons() {
                findViewById<Button>(ViewIds.skipButton).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.nextArrowImage).visibility = View.GONE
                findViewById<Button>(ViewIds.nextButton).visibility = View.GONE
                findViewById<ImageView>(ViewIds.footerImage).visibility = View.GONE
            }

            private fun showPagingButtons() {
                findViewById<Button>(ViewIds.skipButton).visibility = View.INVISIBLE
                findViewById<ImageView>(ViewIds.nextArrowImage).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.nextButton).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.footerImage).visibility = View.VISIBLE
            }
        })
    }

    private fun animateProgress(currentPage: Int) {
        // Maps the page onto a 0 to 1000 scale: page 2 of 4 gives 2 × 1000 / 4 = 500, and the last
        // page gives 1000.
        progressTarget = currentPage.toFloat() * 1000 / pageCount
        val progressBar = findViewById<ProgressBar>(ViewIds.progressBar)
        val progressBarAnimation =
            ProgressBarAnimation(progressBar, previousProgress, progressTarget, "lesson")
        progressBarAnimation.duration = 1000
        progressBar.startAnimation(progressBarAnimation)
        // Kept so that moving back from page 3 to page 2 animates from 750 down to 500.
        previousProgress = progressTarget
    }
}
