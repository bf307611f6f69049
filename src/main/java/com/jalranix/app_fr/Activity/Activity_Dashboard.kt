/*
 * Drives the course dashboard screen. onCreate reads the learner's offer, account, current level,
 * seen units and recap counts, then hands them to a UnitsDashboardAdapter shown in a RecyclerView.
 * Taps reported through the adapter's listeners come back into selectUnit, the recap handlers or
 * the article and video handlers. Each of these either fills lessonType, selectedUnitIndex,
 * difficulty and unitViewsNb and calls openLesson, or shows a popup in the shared
 * ui_popup_container frame. Those fields are the state shared between a tap and the launched
 * lesson, so every path must set them before openLesson reads them. A visible popup is closed by
 * back press before the screen is left.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.jalranix.app_fr.R
import app.adapters.UnitsAdapter
import app.adapters.UnitsDashboardAdapter
import base.BaseActivity
import app.dashboard.DashboardType
import app.fragments.BadgePopupFragment
import app.travel.TravelClickListener
import app.model.City
import app.model.CourseRecord
import app.model.Language
import app.model.Lesson
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.AffiliateLinks
import app.progress.AnalyticsLogger2
import app.progress.ContentPopups
import app.progress.LanguageHelper
import app.progress.LevelRepository
import app.progress.UserUnitRepository
import app.progress.YoutubeLinks
import app.progress.getSettings
import app.progress.log

// This is the main activity for the dashboard. It displays the list of units / lessons / levels

class Activity_Dashboard : BaseActivity() {

    /**
     * Level loaded in onCreate; its levelIndex drives the unit index arithmetic, analytics, recap
     * popups and the lesson intent, so no handler may run before onCreate assigns it.
     */
    private lateinit var currentLevel: CourseRecord
    /**
     * Number of units already recorded at the current level (userUnits.size); a unit number equal
     * to it is the next unseen unit, and anything above it is locked.
     */
    private var unitsCount: Int = 0
    /**
     * Value from countAdvancedUnits, used only to place the first locked unit for the
     * French-source, FRA-country, unsubscribed case.
     */
    private var levelUnitBase: Int = 0
    /**
     * Unit index counted across all levels, not within the level; it is set in selectUnit and sent
     * to the lesson as unitIndex.
     */
    private var selectedUnitIndex: Int = 0
    /**
     * Sent to the lesson; selectUnit copies it from the chosen unit's stats and the recap dialog
     * sets it to 0 or 1.
     */
    private var unitViewsNb: Int = 1
    /**
     * Lesson kind string sent to Activity_Lesson; every launching path overwrites it just before
     * openLesson.
     */
    private var lessonType: String = ""
    /**
     * Stays 1 for unit lessons; only the recap dialog changes it, to the spinner position plus
     * one.
     */
    private var difficulty: Int = 1 // 1, 2, or 3

    /**
     * Six per-bucket counts filled from getUnitCountsInBuckets indices 0 to 5. All six go to the
     * adapter, but only the written and audio ones feed getRecapCount.
     */
    private var midWrittenRecapCount: Int = 0
    private var midAudioRecapCount: Int = 0
    private var midOtherRecapCount: Int = 0
    private var endWrittenRecapCount: Int = 0
    private var endAudioRecapCount: Int = 0
    private var endOtherRecapCount: Int = 0

    private lateinit var clickAnimation: Animation

    private lateinit var currentUser: UserAccount
    private var userUnits = ArrayList<UnitViewStats>()
    private lateinit var languageSystem: Language
    private var dashboardType: DashboardType = DashboardType.LESSONS
    private lateinit var dashboardAdapter: UnitsDashboardAdapter
    private var firstLessonId: String = ""
    private var countryCode: String = ""
    private var isTemporarilyFree: Boolean = false
    /**
     * Built lazily by ensurePopupController, because it needs the popup container view, which
     * exists only after setContentView.
     */
    private lateinit var dashPopups: ContentPopups

    /**
     * finish() runs after startActivity, so the dashboard leaves the back stack and the lesson
     * opens in its place.
     */
    private fun openLesson() { // Launches the lesson with the chosen level, unit, type, difficulty and unit views nb passed in the intent

        getSettings(this).isSignedIn = false

        val intent = Intent(this, Activity_Lesson::class.java)
        intent.putExtra("levelIndex", currentLevel.levelIndex)
        intent.putExtra("unitIndex", selectedUnitIndex)
        intent.putExtra("lessonType", lessonType)
        intent.putExtra("difficulty", difficulty)
        intent.putExtra("unitViewsNb", unitViewsNb)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * Picks the oral variant when LanguageHelper supports the source/course pair, else the audio
     * variant. lessonType is set before the dialog opens, so the dialog's start button launches
     * the right type.
     */
    private fun handleOralOrAudioRecap(recapPosition: String) {
        val useOralRecap = LanguageHelper.isSupportedPair(languageSystem.sourceLanguage, languageSystem.courseName)
        // Mid recaps need 6 seen units at this level and end recaps need 12; for example, with 8
        // units "mid" opens the dialog while "end" shows the bonus_unit lock.
        if ((recapPosition == "mid" && userUnits.size >= 6) || (recapPosition == "end" && userUnits.size >= 12)) {
            if(useOralRecap){
                lessonType = if (recapPosition == "mid") {"mid_recap_oral"} else {"end_recap_oral"}
                showRecapDialog("oral", recapPosition)
            } else {
                lessonType = if (recapPosition == "mid") {"mid_recap_audio"} else {"end_recap_audio"}
                showRecapDialog("audio", recapPosition)
            }
        } else {
            showLockedPopup("bonus_unit")
        }
    }

    private fun openHelpLink() {
        val helpUrl = AffiliateLinks.forLanguage(languageSystem)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)))
    }

    /**
     * Uses the same 6/12 thresholds as the recap handlers; && binds tighter than ||, so this reads
     * the same as the parenthesised form.
     */
    private fun requestRecapPopup(recapPosition: String) { // Handles popup decision for unit recaps
        if (recapPosition == "mid" && userUnits.size >= 6 || recapPosition == "end" && userUnits.size >= 12) {
            showRecapPopup(recapPosition)
        } else {
            showLockedPopup("bonus_unit")
        }
    }

    /**
     * unitNb is the zero-based position of the tapped unit within the current level.
     */
    private fun selectUnit(unitNb: Int) {
        if (unitNb <= unitsCount) { // Only units up to the first unseen one can be chosen; then decide which lesson to launch

            // Example: on level 2, tapping unitNb 3 gives (2-1)*12 + 3 + 1 = 16.
            selectedUnitIndex = (currentLevel.levelIndex - 1) * 12 + unitNb+1 // *12 to take into account that there is 12 units per level. +1 because we don't want 0.
            // A unit below unitsCount has stored stats; unitNb == unitsCount is the next unseen
            // unit, so its view count is 0 and userUnits is not indexed past its end.
            unitViewsNb = if(unitsCount > unitNb){userUnits[unitNb].viewsNb}else{0}
            log(this,"FOLLOW - chosen unit views nb $unitViewsNb - userunitsnb $unitsCount - chosen unit index $selectedUnitIndex")
            // Every third global index is spoken: 16 % 3 = 1 gives unit_written, while 15 gives
            // unit_oral for an intermediate learner and unit_audio otherwise.
            lessonType =  if (selectedUnitIndex % 3 != 0) {"unit_written"} else{ if (currentUser.curTargetLanguageExp=="intermediate") {"unit_oral"} else{"unit_audio"}}

            if (currentUser.isSubscribed) {
                openLesson()
            }else{
                // Only unsubscribed learners with a French source language in country FRA get
                // gating; every other unsubscribed learner opens the lesson directly.
                if (languageSystem.sourceLanguage == "french" && countryCode == "FRA") {
                    // Example: with levelUnitBase 1, firstLockedIndex is 1*12 + 4 = 16.
                    val firstLockedIndex = levelUnitBase * 12 + 4
                    if (isTemporarilyFree) {
                        // Temporarily free: if user taps this unit (first locked) and hasn't seen it yet, show popup
                        if (selectedUnitIndex == firstLockedIndex && unitViewsNb == 0) {
                            showTemporarilyFreePopup()
                        } else {
                            openLesson()
                        }
                    } else if (selectedUnitIndex > firstLockedIndex && unitViewsNb == 0) {
                        ensureLockedPopup()
                    } else {
                        openLesson()
                    }
                } else {
                    openLesson()
                }
            }
        } else { showLockedPopup("unit")}
    }

    /**
     * Clearing isActive after the toast means the video error shows once, not on every later
     * onCreate.
     */
    private fun showVideoError() {
        Toast.makeText(this, "An error occurred with this video", Toast.LENGTH_SHORT).show()
        getSettings(this).isActive = false
    }

    private fun handleWrittenRecap(recapPosition: String) {
        if ((recapPosition == "mid" && userUnits.size >= 6) || (recapPosition == "end" && userUnits.size >= 12)) {
            lessonType = if (recapPosition == "mid") {"mid_recap_written"} else {"end_recap_written"}
            showRecapDialog("written", recapPosition)
        } else {
            showLockedPopup("bonus_unit")
        }
    }

    /**
     * Creates the controller at most once; every ContentPopups-based popup goes through here
     * before use.
     */
    private fun ensurePopupController() {
        if (!::dashPopups.isInitialized) {
            dashPopups = ContentPopups(this, findViewById(R.id.ui_popup_container))
        }
    }

    /**
     * Oral and audio recaps share the audio counters. An unknown type or position gives 0, so the
     * dialog then preselects Easy.
     */
    private fun getRecapCount(recapType: String, recapPosition: String): Int {
        return when (recapType) {
            "written" -> when (recapPosition) {
                "mid" -> midWrittenRecapCount
                "end" -> endWrittenRecapCount
                else -> 0
            }
            "audio", "oral" -> when (recapPosition) {
                "mid" -> midAudioRecapCount
                "end" -> endAudioRecapCount
                else -> 0
            }
            else -> 0
        }
    }

    private fun goToSplash() { // This takes the user back to splash, it is used when onboarding flow is not completed
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Sets INVISIBLE rather than GONE; onBackPressed only tests for VISIBLE, so both states count
     * as closed.
     */
    private fun hidePopup() {
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.INVISIBLE
    }

    /**
     * Hides the popup container at start and loads the blink animation that click handlers play.
     * It must run before any listener can fire, because clickAnimation is lateinit.
     */
    private fun initAnimations() {
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        clickAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
    }

    /**
     * Must run after onCreate has loaded every field it reads, because the adapter receives the
     * current values of units, counts, level and user at construction.
     */
    private fun setupDashboard() { // This setup prepares the dashboard with the adapter, layout type and its interactive elements
        dashboardAdapter = UnitsDashboardAdapter(this, dashboardType, userUnits, unitsCount, currentLevel,
            currentUser, midWrittenRecapCount, midAudioRecapCount, midOtherRecapCount, endWrittenRecapCount, endAudioRecapCount, endOtherRecapCount, languageSystem, currentUser.doneKms)

        val lessonListener = object : UnitsAdapter.DashLessonClickListener{

            override fun onAcademyClick() {
            }

            override fun onFreeCourseClick() {
                showFreeCoursePopup()
            }

            override fun onDashClick(unitNb: Int) {
                selectUnit(unitNb)
            }

            override fun onTutorClick() {
                openHelpLink()
            }

            override fun onLoopRecapClick(recapType: String) {
                requestRecapPopup(recapType)
            }

            override fun onOralRecapClick(recapType: String) {
                handleOralOrAudioRecap(recapType)
            }

            override fun onWrittenRecapClick(recapType: String) {
                handleWrittenRecap(recapType)
            }
        }

        dashboardAdapter.setDashLessonClickListener(lessonListener)

        val travelListener = object : TravelClickListener{
            // Logs the view with the current level and city number before opening the watch URL
            // built from the link in an external viewer.
            override fun onVideoClick(link: String, cityNb: Int) {
                val analytics = AnalyticsLogger2(this@Activity_Dashboard)
                analytics.logVideoView(languageSystem, currentLevel.levelIndex, cityNb)

                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(YoutubeLinks.watchUrl(link))))
            }

            // Article 1 needs at least 1 seen unit, article 2 at least 4 and article 3 at least 7;
            // any other article number opens without a check.
            override fun onArticleClick(articleNb: Int, city: City, firstLesson: Lesson?) { // This shows an article. If not enough units, it prompts for unlocking units.
                if (articleNb == 1 && unitsCount < 1) {
                    showLockedPopup("article")
                } else if (articleNb == 2 && unitsCount < 4) {
                    showLockedPopup("article")
                } else if (articleNb == 3 && unitsCount < 7){
                    showLockedPopup("article")
                }else{
                    showPopupForUnit(city, firstLesson)
                }
            }
        }

        dashboardAdapter.setDashTravelClickListener(travelListener)

        val clickListener = object : UnitsDashboardAdapter.DashClickListener {}
        dashboardAdapter.setDashClickListener(clickListener)

        dashboardAdapter.setNavigationListener(object : UnitsDashboardAdapter.NavigationListener {
            override fun onBackClicked() {
                ActivityNavigator(this@Activity_Dashboard).openMainMinimal()
            }

            override fun onDoneClicked() {
                showUserPopupFragment()
            }

        })

        val actionListener = object : UnitsDashboardAdapter.LevelClickListener {}
        dashboardAdapter.setLevelClickListener(actionListener)

        dashboardAdapter.setDashTypeListener(object : UnitsDashboardAdapter.DashTypeListener {
            // Does nothing when the tapped type is already shown. Otherwise it switches the
            // adapter's type, then smooth-scrolls the list back to its first row.
            override fun onDashTypeChanged(clickedType: DashboardType) {
                if (dashboardType != clickedType) {
                    dashboardType = when (clickedType) {
                        DashboardType.LESSONS -> DashboardType.LESSONS
                        DashboardType.TRAVEL -> DashboardType.TRAVEL
                        else -> clickedType
                    }
                    dashboardAdapter.setDashType(dashboardType)
                    val smoothScroller = object : LinearSmoothScroller(this@Activity_Dashboard) {
                        // SNAP_TO_START aligns the target row with the top of the list instead of
                        // just bringing it into view.
                        override fun getVerticalSnapPreference(): Int {
                            return SNAP_TO_START
                        }
                    }
                    smoothScroller.targetPosition = 0 // Scroll to top (position 0)
                    findViewById<RecyclerView>(R.id.liDash)?.layoutManager?.startSmoothScroll(smoothScroller)
                }
            }
        })

        // ---- SETUP RECYCLERVIEW ----
        val layoutManager = object : LinearLayoutManager(this) {
            // Predictive item animations are switched off for this list.
            override fun supportsPredictiveItemAnimations(): Boolean = false
        }
        // The list is looked up by id on every access; the safe calls skip the setup silently if
        // the layout has no liDash view.
        findViewById<RecyclerView>(R.id.liDash)?.layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.liDash)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.liDash)?.adapter = dashboardAdapter
    }

    private fun showPopupForUnit(city: City, firstLesson: Lesson?) {
        ensurePopupController()
        dashPopups.showArticlePopup(city, firstLesson)
    }

    /**
     * Shows the user's badge popup as a fragment in the same container the other popups use, then
     * makes the container visible so back press closes it.
     */
    private fun showUserPopupFragment() {
        val fragment = BadgePopupFragment(currentUser)
        // 2. Begin a Fragment Transaction
        val transaction = supportFragmentManager.beginTransaction()
        // 3. Popup animation
        transaction.setCustomAnimations(
            R.anim.fade_in, // The enter animation
            R.anim.fade_out // The exit animation
        )
        // 4. Put the fragment in the container
        transaction.replace(R.id.ui_popup_container, fragment)
        // 5. Commit the transaction
        transaction.commit()
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }

    /**
     * recapType is "written", "oral" or "audio", and recapPosition is "mid" or "end". The popup is
     * added to the shared container, and its start button launches the lesson with the chosen
     * difficulty.
     */
    private fun showRecapDialog(recapType: String, recapPosition: String) { // This is for mid and end recap lessons
        val layout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popup = layoutInflater.inflate(R.layout.popup_difficulty, layout, false)

        // 1. Set the title and icon
        if (recapType == "written") {
            popup.findViewById<TextView>(R.id.liTitle).text = getString(R.string.word_written_recap)
            popup.findViewById<ImageView>(R.id.liIcon).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_pen_black))
        } else {
            popup.findViewById<TextView>(R.id.liTitle).text = getString(R.string.word_audio_recap)
            if (recapType == "oral") {
                popup.findViewById<ImageView>(R.id.liIcon).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_recording_black))
            } else if (recapType == "audio") {
                popup.findViewById<ImageView>(R.id.liIcon).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.picto_audio_active))
            }
        }

        // 2. Prepare the data for your array adapter
        val difficultyLevels = arrayListOf(
            getString(R.string.word_easy),
            getString(R.string.word_medium),
            getString(R.string.word_difficult)
        )

        // Number of this recap already done at this level; it sets the preselected difficulty and
        // later decides unitViewsNb.
        var recapAlreadyDone: Int = getRecapCount(recapType, recapPosition)
        log(this,"FOLLOW - recap difficulties done nb $recapAlreadyDone - recapType $recapType - recapPosition $recapPosition")

        // 4. Determine the initial selected position based on recapAlreadyDone
        var initialSelectedPosition = when (recapAlreadyDone) {
            0 -> 0 // recapAlreadyDone == 0 , select "Easy" (index 0)
            1 -> 1 // recapAlreadyDone == 1, select "Medium" (index 1)
            else -> 2 // recapAlreadyDone >= 2, select "Difficult" (index 2)
        }

        // The spinner positions 0, 1 and 2 map to Easy, Medium and Difficult in this list order,
        // which the difficulty arithmetic below relies on.
        val adapter = ArrayAdapter(applicationContext, R.layout.custom_spinner_item, difficultyLevels)

        popup.findViewById<Spinner>(R.id.liSpinner).adapter = adapter

        popup.findViewById<Spinner>(R.id.liSpinner).setSelection(initialSelectedPosition)

        // Both the close icon and the liVideoBlock area dismiss the dialog without launching
        // anything.
        popup.findViewById<ImageView>(R.id.liClose).setOnClickListener {it.startAnimation(clickAnimation); hidePopup()}
        popup.findViewById<FrameLayout>(R.id.liVideoBlock).setOnClickListener { hidePopup() }

        popup.findViewById<Button>(R.id.liButton).setOnClickListener {
            it.startAnimation(clickAnimation)
            // ArrayAdapter item ids equal positions, so difficulty is 1 for Easy, 2 for Medium and
            // 3 for Difficult.
            difficulty = popup.findViewById<Spinner>(R.id.liSpinner).selectedItemId.toInt()+1

            // Example: with 2 recaps done, Medium (2 <= 2) gives 1 and Difficult (3 > 2) gives 0.
            unitViewsNb = if (difficulty<=recapAlreadyDone){1}else{0} // This tracks unit views, and will be used later to retrieve all available videos
            log(this,"FOLLOW - chosen unit views nb $unitViewsNb")

            openLesson()
        }
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        val animation: Animation = AnimationUtils.loadAnimation(this@Activity_Dashboard, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(animation)
    }

    /**
     * Inflates a static popup with two rounded images and two buttons that open external posts in
     * a viewer; the third button only closes it.
     */
    private fun showFreeCoursePopup() {
        val layout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popup = layoutInflater.inflate(R.layout.popup_free_course, layout, false)

        popup.findViewById<TextView>(R.id.liDescription).text = getString(R.string.pop_free_course_title)
        popup.findViewById<TextView>(R.id.liSubtitle).visibility = View.VISIBLE

        // RoundedCorners glide takes px — convert dp to px
        val radiusPx = resources.getDimension(R.dimen.cornerRadiusImage)
        // getDimension already returns pixels, and toInt truncates, so 12.75 px becomes 12.
        val radiusInt = radiusPx.toInt()

        Glide.with(this)
            .load(R.drawable.fb_image)
            .transform(CenterCrop(), RoundedCorners(radiusInt))
            .into(popup.findViewById<ImageView>(R.id.liImage))

        Glide.with(this)
            .load(R.drawable.insta_image)
            .transform(CenterCrop(), RoundedCorners(radiusInt))
            .into(popup.findViewById<ImageView>(R.id.liImage2))

        // Facebook button
        popup.findViewById<Button>(R.id.liButtonTuto).setOnClickListener {
            val anim = popup.findViewById<ImageView>(R.id.liImageTuto)
            anim.startAnimation(clickAnimation)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/posts/1000000000000001")))
        }

        // Instagram button
        popup.findViewById<Button>(R.id.liButtonInsta).setOnClickListener {
            val anim = popup.findViewById<ImageView>(R.id.liImageInsta)
            anim.startAnimation(clickAnimation)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://photos.example/p/post0001/")))
        }

        // Close button
        popup.findViewById<Button>(R.id.liButtonNext).setOnClickListener {
            val anim = popup.findViewById<ImageView>(R.id.liImageNext)
            anim.startAnimation(clickAnimation)
            hidePopup()
        }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        val animation: Animation = AnimationUtils.loadAnimation(this@Activity_Dashboard, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(animation)
    }

    /**
     * Delegates to ContentPopups; contentType is "unit", "bonus_unit" or "article" in the calls
     * shown.
     */
    private fun showLockedPopup(contentType: String) {
        ensurePopupController()
        dashPopups.showLockedPopup(contentType)
    }

    private fun showRecapPopup(recapPosition: String) {
        ensurePopupController()
        dashPopups.showLoopDescriptionPopup(recapPosition, currentLevel.levelIndex)
    }

    /**
     * Same as showLockedPopup("unit"); selectUnit calls it for the gated French case.
     */
    private fun ensureLockedPopup() {
        ensurePopupController()
        dashPopups.showLockedPopup("unit")
    }

    /**
     * Shown only for the first unseen gated unit during temporary free access. Its button still
     * launches the lesson, and openLesson then finishes this activity.
     */
    private fun showTemporarilyFreePopup() {
        val layout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popup = layoutInflater.inflate(R.layout.popup_temporarily_free, layout, false)

        // Animate the crown
        val pulseAnim = AnimationUtils.loadAnimation(this, R.anim.pulse_unit)
        popup.findViewById<ImageView>(R.id.liCrown).startAnimation(pulseAnim)

        popup.findViewById<Button>(R.id.liButton2).setOnClickListener {
            it.startAnimation(clickAnimation)
            openLesson()
            hidePopup()
        }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        val animation: Animation = AnimationUtils.loadAnimation(this@Activity_Dashboard, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(animation)
    }

    /**
     * First press closes any visible popup; a press with nothing visible leaves to the main screen
     * via ActivityNavigator instead of the default back behaviour.
     */
    override fun onBackPressed()
    {
        if (findViewById<FrameLayout>(R.id.ui_popup_container).visibility == View.VISIBLE) {hidePopup()}else{
            ActivityNavigator(this).openMainMinimal()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) { // Initializes the layout and prepares animations
        super.onCreate(savedInstanceState)
        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.activity_dashboard)

        // ---- ONBOARDING CHECK ----
        if(!getSettings(this).isOnboarded()){goToSplash(); return}

        // ---- GET INTENT ----
        val intentType = intent.getStringExtra("dashboard_type")
        // Only an exact enum name switches the type; a missing or unknown extra keeps the LESSONS
        // default.
        if (intentType == DashboardType.TRAVEL.name) {dashboardType = DashboardType.TRAVEL}
        else if (intentType == DashboardType.LESSONS.name) {dashboardType = DashboardType.LESSONS}

        // ---- GET INFO ----
        languageSystem = getSettings(this).resolveOffer()
        // All of the following lookups must finish before setupDashboard, since the adapter is
        // built from these values.
        currentUser = getSettings(this).getOrCreateUserRecord()
        countryCode = LanguageHelper.getCountryCode(applicationContext)
        isTemporarilyFree = LanguageHelper.isBeforeDeadline()
        log(this,"FOLLOW - is app temporarily free $isTemporarilyFree")
        currentLevel = LevelRepository(this).getCurrentLevel()
        // Example: target code "es" on level 3 gives "es_lvl3_001".
        firstLessonId = String.format("%s_lvl%d_001", languageSystem.targetCode, currentLevel.levelIndex)
        userUnits = UserUnitRepository(this).getUserUnitsAtLevel(currentLevel.levelIndex)
        unitsCount = userUnits.size
        levelUnitBase = UserUnitRepository(this).countAdvancedUnits(languageSystem.sourceLanguage,languageSystem.courseName)
        // Expected to hold at least six entries, read in the fixed order mid written, mid audio,
        // mid other, end written, end audio, end other.
        val recapCounts = UserUnitRepository(this).getUnitCountsInBuckets(currentLevel.levelIndex)
        midWrittenRecapCount = recapCounts[0]
        midAudioRecapCount = recapCounts[1]
        midOtherRecapCount = recapCounts[2]
        endWrittenRecapCount = recapCounts[3]
        endAudioRecapCount = recapCounts[4]
        endOtherRecapCount = recapCounts[5]

        getSettings(this).cachedDays = currentLevel.levelIndex

        // ---- INITIALIZE ----
        initAnimations()
        // initAnimations runs first so clickAnimation exists before any adapter listener can use
        // it.
        setupDashboard()

        //----------------------------------------------- HANDLING ERROR FROM VIDEOS -----------------------------------------------
        if (getSettings(this).isActive){showVideoError()}
    }
}
