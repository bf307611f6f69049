/*
 * Drives the course home screen: on creation it reads the user, course and current level, counts
 * the user's completed units, derives level flags and a 0–1000 progress value, then shows the
 * level structure in a RecyclerView. Pressing continue goes through onNextPressed, which opens a
 * certification, starts the next lesson in Activity_Lesson, moves to the next level or downloads
 * that level's content first. A download signs in anonymously to Firebase, fetches an asset zip
 * and a JSON content file in parallel, and advances only when both report success through the
 * shared assetsInserted and dbContentInserted flags. Menu, end-of-level, trial, rating and waiting
 * popups are all inflated into the single ui_popup_container frame.
 */
package com.jalranix.app_fr.Activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.R

import base.BaseActivity

import app.adapters.LevelStructureAdapter

import app.download.ImageDownloadTask
import app.download.LevelDownloadTask

import app.model.CourseRecord
import app.model.Expression
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount

import app.progress.ActivityNavigator
import app.progress.AnalyticsLogger2
import app.progress.ContentDatabaseUpdater
import app.progress.DebugLog
import app.progress.DownloadedLevelRepository
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.LevelRepository
import app.progress.NetworkChecker
import app.progress.ParameterStore
import app.progress.PreferencesStore
import app.progress.UserUnitRepository
import app.progress.DialogPopups
import app.progress.getSettings

import java.util.Locale

import org.json.JSONObject

class Activity_Main_Minimal_2 : BaseActivity() {

    /**
     * Custom getter, so getSettings(this) runs again on every access to AC instead of being cached
     * in a field.
     */
    private val AC get() = getSettings(this)

    companion object {
        // Prefix for every DebugLog message written by this screen.
        const val TAG = "FOLLOW"
    }

    /**
     * Released in onDestroy through releaseMediaPlayer.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Units the user has done in the current level, filled by loadUnitsAndExpressions and handed
     * to the adapter.
     */
    private var unitList = ArrayList<UnitViewStats>()
    /**
     * userUnitsNb is the size of unitList, and extraUserUnitsNb is the separate count from
     * UserUnitRepository.countUnitsInLevel; both feed the finished test, the progress value and
     * the unit type choice.
     */
    private var userUnitsNb = 0
    private var extraUserUnitsNb = 0
    /**
     * Course-wide unit number of the next lesson, set by the start*Lesson methods and sent to
     * Activity_Lesson as "unitIndex".
     */
    private var chosenUnitIndex = 0
    private var lessonStep = 1
    /**
     * One of "unit_written", "mini_recap_written" or "unit_audio_choices" as returned by
     * getUnitType; it selects the title, the description and the lesson intent extra.
     */
    private var lessonType = ""
    /**
     * Progress on a 0–1000 scale computed by computeProgress; targetProgressValue is what the
     * adapter receives.
     */
    private var progressValue = 0f
    private var targetProgressValue = 0f
    /**
     * Set from the course name via LanguageHelper; only "beginner", "intermediate", "advanced" and
     * "business" take a dedicated branch below, and any other value falls to defaults.
     */
    private var languageLevel = ""

    private var countryCode = ""
    private var isFirstLaunch = false
    /**
     * Derived in updateLevelFlags each time a level is loaded; until then they stay false.
     */
    private var isLevelFinished = false
    private var isLastLevel = false
    private var isRecapLevel = false
    private var isNewUnitLevel = false
    private var isCertifLevel = false
    /**
     * Only recomputed when the current level is a certification level; see updateLevelFlags.
     */
    private var certifIndex = 1
    /**
     * Keeps the rating popup to a single showing per instance of this screen, even if
     * routeNextStep runs again.
     */
    private var ratingShown = false
    private var imageDownloaded = false

    private lateinit var blinkAnimation: Animation
    private lateinit var appearAnimation: Animation
    /**
     * Result read from the user's lottery data in onCreate: -1 or 1 leads to a popup, any other
     * value opens the lottery screen.
     */
    private var pendingResult = 0

    /**
     * Completion flags for the two parallel downloads; onAssetUrl resets both, and whichever
     * callback finishes second calls onDownloadsReady.
     */
    private var assetsInserted = false
    private var dbContentInserted = false
    /**
     * Passed to ContentDatabaseUpdater.importContent; downloadLevel sets it to "enter_new_level"
     * for level 1 and "refresh" for any higher index.
     */
    private var downloadPurpose = "enter_new_level"
    /**
     * Level being downloaded, read by the path builders in downloadAssetZip, downloadDbContent and
     * downloadImage and by onDownloadsReady.
     */
    private var levelIndex = 1
    /**
     * When true, only the asset zip is fetched and its success alone calls onDownloadsReady;
     * restartFromStart sets it, downloadNextLevel clears it.
     */
    private var isDownloadingNextLevel = false

    private lateinit var curUser: UserAccount

    private lateinit var curLevel: CourseRecord
    private lateinit var curLanguageSystem: Language

    private lateinit var levelExpressions: ArrayList<Expression>
    private lateinit var levelAdapter: LevelStructureAdapter
    /**
     * Tells onDownloadsReady whether to advance with goToNextLevel (true) or possibly start the
     * first lesson (false).
     */
    private var isLevelCompleted = false
    /**
     * Loaded in showLevelIntro; the trial, prize and rating button handlers use it, so they rely
     * on showLevelIntro having run first.
     */
    private lateinit var clickAnimation: Animation


    /**
     * The layout is set before the login check so openSplash can finish the screen without
     * touching any lateinit field; every later step reads curLanguageSystem, curUser and curLevel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_minimal_2)

        // Nothing below runs for a logged-out user, leaving the remaining lateinit fields unset.
        if (!AC.isLoggedIn()) { openSplash(); return }

        curLanguageSystem = AC.resolveOffer()
        curUser = AC.getOrCreateUserRecord()
        languageLevel = LanguageHelper.getLevelFromCode(curLanguageSystem.courseName)

        DebugLog.log(this,"$TAG - cur target lang: ${curLanguageSystem.courseName} - curLanguageLevel $languageLevel")

        countryCode = LanguageHelper.getCountryCode(applicationContext)
        isFirstLaunch = LanguageHelper.isBeforeDeadline()

        // Loaded before the units because loadUnitsAndExpressions and updateLevelFlags both read
        // curLevel.levelIndex.
        curLevel = LevelRepository(this).getCurrentLevel()

        // Order matters: the flags need the unit counts, the progress needs the counts too, and
        // setupAdapter passes targetProgressValue and the expressions on to the adapter.
        loadUnitsAndExpressions()
        updateLevelFlags()
        computeProgress()
        loadAnimations()
        setupAdapter()
        showRecycler()
        showLevelIntro()

        // AC.isOnline is cleared before acting so this jump to the next level, or its download,
        // happens only once per setting of the flag.
        if (AC.isOnline) {
            AC.isOnline = false

            if (isNextLevelDownloaded()) {
                goToNextLevel()
            } else {
                downloadNextLevel()
            }
        } else if (AC.isBusy) {
            // With AC.isBusy set and the level finished, the screen shows the end popup or the
            // lottery; AC.isBusy is cleared afterwards whether or not the level was finished.
            if (isLevelFinished) {
                // Key built from the source code, the target code and the level index, joined with
                // underscores.
                val lotteryKey = curLanguageSystem.sourceCode + "_" + curLanguageSystem.targetCode + "_" + curLevel.levelIndex
                // A certification level forces -1; otherwise the stored lottery value for the key
                // is parsed as an Int, and a missing key gives 0, which opens the lottery.
                pendingResult = if (isCertifLevel) -1 else if (curUser.lotteryData.has(lotteryKey)) curUser.lotteryData.get(lotteryKey).toString().toInt() else 0
                if (pendingResult == -1 || pendingResult == 1) {
                    if (isLastLevel) {
                        showAllFinishedPopup()
                    } else {
                        showEndLevelPopup()
                    }
                } else {
                    openLottery()
                }
            }
            AC.isBusy = false
        }
    }

    /**
     * Rebuilds the unit list, both unit counts and the level's expressions for curLevel;
     * goToNextLevel calls it again after switching levels.
     */
    private fun loadUnitsAndExpressions() {
        val userUnitDb = UserUnitRepository(this)
        unitList = userUnitDb.getUserUnitsAtLevel(curLevel.levelIndex)

        userUnitsNb = unitList.size
        // A second count, taken with the course language object, separate from the size of
        // unitList.
        extraUserUnitsNb = UserUnitRepository(this).countUnitsInLevel(curLevel.levelIndex, curLanguageSystem)

        DebugLog.log(this,"$TAG - source lang: ${curLanguageSystem.sourceLanguage} - target lang: ${curLanguageSystem.courseName} - language level: $languageLevel - userUnitsNb $userUnitsNb - extraUserUnitsNb: $extraUserUnitsNb")

        val expFactory = LessonFactory(this)
        levelExpressions = expFactory.buildUnitLesson(curLevel.levelIndex, curLanguageSystem)
    }

    /**
     * Sets the finished and last-level flags from per-tier thresholds, then the certification,
     * recap and new-unit flags. For beginner, 12 units plus 2 extra finish a level, and the last
     * level count comes from LanguageHelper; intermediate needs 6 plus 2 with 10 levels, advanced
     * 8 plus 2 with 20 levels, business 6 plus 2 with 26 levels. For any other tier the finished
     * and last-level flags keep their earlier values.
     */
    private fun updateLevelFlags() {
        if (languageLevel=="beginner"){
            isLevelFinished = userUnitsNb >= 12 && extraUserUnitsNb >= 2
            isLastLevel = curLevel.levelIndex == LanguageHelper.getLessonCount(
                curLanguageSystem.sourceLanguage,
                curLanguageSystem.courseName
            )
        }else if (languageLevel=="intermediate"){
            isLevelFinished = userUnitsNb >= 6 && extraUserUnitsNb >= 2
            isLastLevel = curLevel.levelIndex == 10
        }else if (languageLevel=="advanced"){
            isLevelFinished = userUnitsNb >= 8 && extraUserUnitsNb >= 2
            isLastLevel = curLevel.levelIndex == 20
        }else if (languageLevel=="business"){
            isLevelFinished = userUnitsNb >= 6 && extraUserUnitsNb >= 2
            isLastLevel = curLevel.levelIndex == 26
        }

        // Certification levels are stored as a level index times 1000, so any stored index above
        // 1000 counts as one.
        isCertifLevel = curUser.curLevelIndex > 1000
        // Recap levels are indexes 3, 6, 9 and so on, and new-unit levels are 1, 4, 7 and so on;
        // the advanced tier and certification levels never get either flag.
        isRecapLevel = curLevel.levelIndex % 3 == 0 && languageLevel!="advanced" && !isCertifLevel
        isNewUnitLevel = curLevel.levelIndex % 3 == 1 && languageLevel!="advanced" && !isCertifLevel
        if (isCertifLevel) {
            // Example: finishing recap level 6 stores 6000, giving (6000 / 1000) / 3 = 2; recap
            // level 3 gives 3000 and certifIndex 1.
            certifIndex = (curUser.curLevelIndex / 1000) / 3
        }

        DebugLog.log(this,"$TAG - is level finished $isLevelFinished - isLastLevel $isLastLevel - isCurLevel certif $isCertifLevel")
    }

    /**
     * Maps unit counts to a 0–1000 value against a per-tier total of 14 for beginner or any
     * unknown tier, 8 for intermediate and business, and 10 for advanced.
     */
    private fun computeProgress() {
        val totalUnits = when {languageLevel == "intermediate" -> 8
                              languageLevel== "advanced" -> 10
                              languageLevel == "business" -> 8
                              else -> 14 }

        // A value already at exactly 1000 is reset to 0 before the new target is computed.
        if (progressValue == 1000f) {
            progressValue = 0f
        }
        // Example: beginner with 6 units and 1 extra gives 1000 - (14 - 6 - 1) / 14 * 1000 = 1000
        // - 0.5 * 1000 = 500; 12 units plus 2 extra give 1000. The division runs in Float, so it
        // does not truncate.
        targetProgressValue = 1000f - (totalUnits - userUnitsNb - extraUserUnitsNb).toFloat() / totalUnits * 1000f
        progressValue = targetProgressValue
    }
    /**
     * Builds the adapter from the current level state and binds it to level_recycler; the
     * adapter's primary action opens the menu popup and its start action runs onNextPressed.
     */
    private fun setupAdapter() {
        levelAdapter = LevelStructureAdapter(
            this,
            curLevel,
            curUser,
            languageLevel,
            unitList,
            extraUserUnitsNb,
            levelExpressions,
            curLanguageSystem,
            targetProgressValue
        )

        // Anonymous listener that forwards the adapter's two callbacks to this activity.
        levelAdapter.setClickListener(object : LevelStructureAdapter.LevelClickListener {
            override fun onPrimaryAction() = onAdapterMenu()
            override fun onStartAction()   = onAdapterContinue()
        })

        findViewById<RecyclerView>(R.id.level_recycler)?.apply {
            layoutManager = LinearLayoutManager(this@Activity_Main_Minimal_2)
            setHasFixedSize(true)
        }
        findViewById<RecyclerView>(R.id.level_recycler)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.level_recycler)?.adapter = levelAdapter
    }
    /**
     * Swaps the lesson panel out for the level list; the !! calls throw if either view is missing
     * from the layout.
     */
    private fun showRecycler() {
        findViewById<ConstraintLayout>(R.id.main_contents)!!.visibility = View.GONE
        findViewById<RecyclerView>(R.id.level_recycler)!!.visibility = View.VISIBLE
    }

    private fun onAdapterContinue() {
        onNextPressed()
    }

    private fun onAdapterMenu() {
        showMenuPopup()
    }

    /**
     * Loads both animations once; showLabelsNow reuses appearAnimation for the title and the
     * description.
     */
    private fun loadAnimations() {
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        appearAnimation = AnimationUtils.loadAnimation(this, R.anim.appear_up)
    }
    /**
     * Hides the popup container, loads clickAnimation and draws the level image; runs at creation,
     * after a level change and after an image download.
     */
    private fun showLevelIntro() {
        findViewById<FrameLayout>(R.id.ui_popup_container)!!.visibility = View.GONE
        clickAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        loadCertificateImage()
    }

    /**
     * Shows the lesson panel in place of the level list, fills the title and description from
     * lessonType, and shows the toggle controls only for beginner.
     */
    private fun showMainContent() {

        findViewById<ConstraintLayout>(R.id.main_contents)!!.visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.level_recycler)!!.visibility = View.GONE
        // Beginner numbering subtracts one for every three units done; for example 4 units give 5
        // - 1 = 4 and 7 units give 8 - 2 = 6, while other tiers just use userUnitsNb + 1.
        val unitIndex=if (languageLevel=="beginner") userUnitsNb+1-(userUnitsNb/3)
        else userUnitsNb +1
        findViewById<TextView>(R.id.tv_lesson_title)?.text = getUnitTitle(lessonType,unitIndex)
        findViewById<TextView>(R.id.tv_lesson_desc)?.text = getUnitDescription()

        bindClickListeners()

        // The switch, its info icon and the secondary button appear together and only for
        // beginner; the switch mirrors AC.isInitialized.
        findViewById<SwitchCompat>(R.id.sw_toggle)!!.visibility =
            if (languageLevel == "beginner") View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.info_sw)!!.visibility =
            if (languageLevel == "beginner") View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_secondary_action)!!.visibility =
            if (languageLevel == "beginner") View.VISIBLE else View.GONE

        if (languageLevel == "beginner") {
            findViewById<SwitchCompat>(R.id.sw_toggle)?.isChecked = AC.isInitialized
        }

        revealLabels()
    }

    /**
     * Hides both labels first so the delayed appear animation starts from an invisible state.
     */
    private fun revealLabels() {

        findViewById<TextView>(R.id.tv_lesson_title)?.visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_lesson_desc)?.visibility = View.INVISIBLE

        // Waits 100 ms on the current thread's looper before animating the labels in.
        android.os.Handler().postDelayed({

            showLabelsNow()

        }, 100)
    }
    /**
     * Starts the shared appear animation on both labels and makes them visible.
     */
    private fun showLabelsNow() {
        findViewById<TextView>(R.id.tv_lesson_title)?.startAnimation(appearAnimation)
        findViewById<TextView>(R.id.tv_lesson_desc)?.startAnimation(appearAnimation)

        findViewById<TextView>(R.id.tv_lesson_title)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_lesson_desc)?.visibility = View.VISIBLE
    }
    /**
     * Audio and mini recap units get fixed titles; "unit_written" and any other type get the
     * singular lesson word, first letter upper-cased, followed by the number, for example "Lesson
     * 4".
     */
    private fun getUnitTitle(type: String, number: Int): String {
        return when (type) {
            "unit_audio_choices" -> getString(R.string.audio_unit_start_title)
            "unit_written" ->  "${getString(R.string.word_lesson_singular).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }} $number"
            "mini_recap_written" -> getString(R.string.recap_unit_start_title)
            else -> "${getString(R.string.word_lesson_singular).replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
            }} $number"
        }
    }

    /**
     * Only beginner written units get the "learn and remember" text; recap and audio units have
     * their own strings, and everything else falls back to the translate word, first letter
     * upper-cased.
     */
    private fun getUnitDescription(): String {
        return when {

            lessonType == "unit_written" && languageLevel== "beginner" -> getString(R.string.learn_remember_title_part1).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            lessonType == "mini_recap_written" -> getString(R.string.recap_unit_start_desc)
            lessonType == "unit_audio_choices" -> getString(R.string.audio_unit_start_desc)
            else -> getString(R.string.word_translate).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
    }

    /**
     * Called on every showMainContent, which resets the same listeners; the secondary button is
     * wired only for beginner, matching its visibility.
     */
    private fun bindClickListeners() {
        findViewById<Button>(R.id.btn_main_action).setOnClickListener { onLessonButtonClick(it) }
        findViewById<Button>(R.id.btn_kiwi_start).setOnClickListener { onStartClick(it) }
        if (languageLevel == "beginner") {
            findViewById<View>(R.id.btn_secondary_action)?.setOnClickListener { onToggleClick(it) }
        }
    }

    /**
     * Blinks the menu icon and goes back to the level list.
     */
    private fun onLessonButtonClick(view: View) {
        val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<ImageView>(R.id.menu_lesson_bt)?.startAnimation(anim)
        showRecycler()
    }

    /**
     * Flips AC.isInitialized and keeps the switch in step with the new value.
     */
    private fun onToggleClick(view: View) {

        if (AC.isInitialized) {
            findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.sw_toggle)?.isChecked = false
            AC.isInitialized = false
        } else {
            findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.sw_toggle)?.isChecked = true
            AC.isInitialized = true
        }
    }

    private fun onStartClick(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        startLesson()
    }

    /**
     * Clears AC.isSignedIn, then passes the level, unit number and lesson type to Activity_Lesson
     * with a fixed difficulty of 1 and 0 unit views.
     */
    private fun startLesson() {
        DebugLog.log(this,"$TAG - chosen Lesson type: $lessonType - userunitsnb $userUnitsNb")
        AC.isSignedIn = false
        val intent = Intent(this, Activity_Lesson::class.java)
        intent.putExtra("levelIndex", curLevel.levelIndex)
        intent.putExtra("unitIndex", chosenUnitIndex)
        intent.putExtra("lessonType", lessonType)
        intent.putExtra("difficulty", 1)
        intent.putExtra("unitViewsNb", 0)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // This screen is finished, so returning from the lesson needs a new instance, which
        // rereads progress in onCreate.
        finish()
    }

    /**
     * Decides what follows choosing a unit: the rating popup comes first, then the trial popup,
     * and only if neither applies the lesson panel.
     */
    private fun routeNextStep() {

        // Shown when LanguageHelper.isMultipleOfSeven accepts chosenUnitIndex, the stored flag
        // says the app was not yet rated and the popup was not already shown on this screen.
        if (LanguageHelper.isMultipleOfSeven(chosenUnitIndex) && !isAlreadyRated() && !ratingShown) {
            showRatingPopup()
            return
        }

        // French-source users without a subscription are stopped from unit 5 onwards by the trial
        // popup, and the lesson panel is not shown.
        if (curLanguageSystem.sourceLanguage == "french" && !curUser.isSubscribed && chosenUnitIndex > 4) {
            showTrialPopup()
            return
        }

        showMainContent()


    }

    /**
     * Dispatches on tier; for any other languageLevel nothing starts.
     */
    private fun startLessonByLevel() {
        when (languageLevel) {

            "beginner" -> startBeginnerLesson()
            "intermediate" -> startIntermediateLesson()
            "advanced" -> startAdvancedLesson()
            "business" -> startBusinessLesson()
        }
    }

    /**
     * Picks the unit type, then the course-wide unit number with 12 units per beginner level. An
     * audio unit reuses the count of units done instead of adding 1.
     */
    private fun startBeginnerLesson() {
        lessonType = getUnitType(userUnitsNb, extraUserUnitsNb)

        val unitInCurLevel = if (lessonType == "unit_audio_choices") userUnitsNb else userUnitsNb + 1
        // Example: level 2 with 5 written units done gives (2 - 1) * 12 + 6 = 18; level 1 with 6
        // units done and an audio unit gives 0 + 6 = 6.
        chosenUnitIndex = (curLevel.levelIndex - 1) * 12 + unitInCurLevel
        lessonStep = 0

        DebugLog.log(this,"$TAG - START BEG LESSON - chosenUnitIndex $chosenUnitIndex - extraUserUnitsNb $extraUserUnitsNb - userUnitsNb $userUnitsNb")

        routeNextStep()
    }

    /**
     * Same scheme as the beginner variant with 6 units per level; level 3 with 2 units done gives
     * 12 + 3 = 15.
     */
    private fun startIntermediateLesson() {
        lessonType = getUnitType(userUnitsNb, extraUserUnitsNb)

        val unitInCurLevel = if (lessonType == "unit_audio_choices") userUnitsNb else userUnitsNb + 1
        chosenUnitIndex = (curLevel.levelIndex - 1) * 6 + unitInCurLevel
        lessonStep = 0

        DebugLog.log(this,"$TAG - START INT LESSON - chosenUnitIndex $chosenUnitIndex - extraUserUnitsNb $extraUserUnitsNb - userUnitsNb $userUnitsNb")

        routeNextStep()
    }

    /**
     * Same scheme with 8 units per level; level 2 with 4 units done and an audio unit gives 8 + 4
     * = 12.
     */
    private fun startAdvancedLesson() {
        lessonType = getUnitType(userUnitsNb, extraUserUnitsNb)

        val unitInCurLevel = if (lessonType == "unit_audio_choices") userUnitsNb else userUnitsNb + 1
        chosenUnitIndex = (curLevel.levelIndex - 1) * 8 + unitInCurLevel
        lessonStep = 0

        DebugLog.log(this,"$TAG - START ADV LESSON - chosenUnitIndex $chosenUnitIndex - extraUserUnitsNb $extraUserUnitsNb - userUnitsNb $userUnitsNb")

        routeNextStep()
    }

    /**
     * Same scheme as intermediate, with 6 units per level.
     */
    private fun startBusinessLesson() {
        lessonType = getUnitType(userUnitsNb, extraUserUnitsNb)

        val unitInCurLevel = if (lessonType == "unit_audio_choices") userUnitsNb else userUnitsNb + 1
        chosenUnitIndex = (curLevel.levelIndex - 1) * 6 + unitInCurLevel
        lessonStep = 0

        DebugLog.log(this,"$TAG - START BUSINESS LESSON - chosenUnitIndex $chosenUnitIndex - extraUserUnitsNb $extraUserUnitsNb - userUnitsNb $userUnitsNb")

        routeNextStep()
    }

    /**
     * Chooses the next unit type from the counts passed in, which shadow the fields of the same
     * names.
     */
    private fun getUnitType(userUnitsNb: Int, extraUserUnitsNb: Int): String {
        if (languageLevel=="beginner") {

            // The audio unit is due at 6 units done while no extra unit exists yet, and at 12
            // units done while fewer than 2 exist; this check runs before the recap rule.
            if ((userUnitsNb == 6 && extraUserUnitsNb < 1) || (userUnitsNb == 12 && extraUserUnitsNb < 2)) return "unit_audio_choices"

            // Recaps fall on counts 2, 5, 8 and 11; for example 5 gives 5 % 3 = 2, so the recap
            // comes after every two written units.
            if (userUnitsNb % 3 == 2) return "mini_recap_written"
            return "unit_written"

        } else if (languageLevel=="intermediate") {
            // Intermediate and business place audio units at 3 and 6 units done, and advanced at 4
            // and 8, with no recap units in these tiers.
            if ((userUnitsNb == 3 && extraUserUnitsNb < 1) || (userUnitsNb == 6 && extraUserUnitsNb < 2)) {
                return "unit_audio_choices"
            }
            return "unit_written"
        } else if (languageLevel=="advanced") {
            if ((userUnitsNb == 4 && extraUserUnitsNb < 1) || (userUnitsNb == 8 && extraUserUnitsNb < 2)) {
                return "unit_audio_choices"
            }
            return "unit_written"
        }else if (languageLevel=="business") {
            if ((userUnitsNb == 3 && extraUserUnitsNb < 1) || (userUnitsNb == 6 && extraUserUnitsNb < 2)) {
                return "unit_audio_choices"
            }
            return "unit_written"
        }
        // Reached only for a tier outside the four above.
        return "unit_written"
    }

    // --- show lessons and next level if finished ---

    private fun onNextPressed() {

        // Certification levels always open the certification screen for certifIndex, whatever the
        // unit counts.
        if (isCertifLevel) {
            val navigator = ActivityNavigator(this)
            navigator.openCertification(certifIndex)
        } else if (curLevel.levelIndex == 1 && !isLevelFinished) {

            // On an unfinished level 1 the lesson starts if the language pair is allowed or any
            // level is already downloaded; otherwise level 1 content is downloaded first.
            if (LanguageHelper.isAllowedCombination(curLanguageSystem.sourceLanguage, curLanguageSystem.courseName)) {
                startLessonByLevel()
            } else if (getHighestLevelDownloaded() > 0) {
                startLessonByLevel()
            } else {
                restartFromStart()
            }
        } else if (isLevelFinished) {

            // A finished recap level advances at once because the next stored index is a
            // certification level; other finished levels advance only if the next level is on the
            // device, or start a download.
            if (isRecapLevel) {
                goToNextLevel()

            } else if (isNextLevelDownloaded()) {
                goToNextLevel()

            } else { downloadNextLevel() }

        } else { startLessonByLevel() }
    }

    /**
     * Moves the stored level forward, saves the user, reloads the level and its units and flags,
     * then redraws the intro.
     */
    private fun goToNextLevel() {
        getSettings(this).clearCaches()

        // After a recap level comes a certification level, stored as the level index times 1000
        if (isRecapLevel) {
            // Example: recap level 3 becomes 3000.
            curUser.curLevelIndex = curUser.curLevelIndex * 1000

        } else if (isCertifLevel) {
            // Example: certification 3000 becomes 3000 / 1000 + 1 = 4, the level after the recap.
            curUser.curLevelIndex = (curUser.curLevelIndex / 1000) + 1

        } else {

            curUser.curLevelIndex = curUser.curLevelIndex + 1
        }

        // Saved before rereading the level, since LevelRepository.getCurrentLevel is called right
        // after this line.
        AC.setUserRecord(curUser)

        curLevel = LevelRepository(this).getCurrentLevel()

        DebugLog.log(this,"$TAG - go to next level - cur user cur level index ${curUser.curLevelIndex} - cur level cur level index ${curLevel.levelIndex}")

        loadUnitsAndExpressions()
        updateLevelFlags()

        // The login state is checked again before the redraw; a logged-out user is sent to the
        // splash screen.
        if (!AC.isLoggedIn()) { openSplash(); return }

        showLevelIntro()
    }

    /**
     * Replaces this screen with the splash screen.
     */
    private fun openSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    /**
     * Highest level index DownloadedLevelRepository reports for this source and course pair.
     */
    private fun getHighestLevelDownloaded(): Int {
        val contentDb = DownloadedLevelRepository(this)
        return contentDb.getHighestDownloadedLevelIndex(curLanguageSystem.sourceLanguage, curLanguageSystem.courseName)
    }

    private fun isNextLevelDownloaded(): Boolean {
        val highestLevelIndexDownloaded = getHighestLevelDownloaded()
        // Uses the same index arithmetic as goToNextLevel; from certification 6000 the next level
        // is 7, and from level 4 it is 5.
        val nextLevelIndex = if (isCertifLevel) (curUser.curLevelIndex / 1000) + 1 else curUser.curLevelIndex + 1
        DebugLog.log(this,"$TAG - is next level already downloaded - highestLevelIndexDownloaded $highestLevelIndexDownloaded - nextLevelIndex $nextLevelIndex")

        // True only when the highest downloaded index reaches the next index; for example a
        // highest index of 3 with a next index of 4 returns false.
        if(highestLevelIndexDownloaded < nextLevelIndex) return false
        else return true

    }

    /**
     * Reads the isAlreadyRated flag from the private "jalranix" preferences, with false when the
     * flag is missing.
     */
    private fun isAlreadyRated(): Boolean {
        val prefs = this.getSharedPreferences("jalranix", Context.MODE_PRIVATE)
        val alreadyRated = prefs.getBoolean("isAlreadyRated", false)
        return alreadyRated
    }

    /**
     * Stops, resets and releases the player, then drops the reference, so a second call finds null
     * and does nothing.
     */
    fun releaseMediaPlayer() {
        mediaPlayer?.apply {
            stop()
            reset()
            release()
        }
        mediaPlayer = null
    }

    // --- download next level ---

    private fun restartFromStart() {
        // Downloads the current level, which onNextPressed only reaches on level 1;
        // isDownloadingNextLevel set to true means only the asset zip is needed.
        isLevelCompleted = false
        isDownloadingNextLevel = true
        downloadLevel(curLevel.levelIndex)
    }

    private fun downloadNextLevel() {
        // Marks the level as completed so onDownloadsReady advances, and requires both the zip and
        // the content file.
        isLevelCompleted = true
        isDownloadingNextLevel = false
        // From a certification level the base is the stored index divided by 1000, so 3000
        // downloads level 4; otherwise curLevel.levelIndex + 1.
        val currentLevel = if (isCertifLevel) curUser.curLevelIndex / 1000 else curLevel.levelIndex
        downloadLevel(currentLevel + 1)
    }

    /**
     * Checks connectivity, records the purpose and target level, shows the waiting popup and then
     * starts the sign-in and download chain.
     */
    private fun downloadLevel(levelIndex: Int) {

        // Without a connection only a toast appears; no popup is shown and the stored state stays
        // as it was.
        if (!NetworkChecker.isConnected(this)) {
            val errorMessage = getString(R.string.err_new_lvl_no_internet)
            android.widget.Toast.makeText(this, errorMessage, android.widget.Toast.LENGTH_LONG).show()
            return
        }

        // Level 1 gets "enter_new_level"; every higher index gets "refresh".
        downloadPurpose = if (levelIndex > 1) "refresh" else "enter_new_level"
        this.levelIndex = levelIndex
        DebugLog.log(this,"$TAG - downloading level index ${this.levelIndex} - downloadPurpose $downloadPurpose")

        // The waiting popup stays until onDownloadsReady, onImageDownloaded or showDownloadError
        // clears the container.
        showDownloadPopup()

        signInAndDownload("level")
    }

    /**
     * Signs in anonymously only when Firebase has no current user, then fetches either the level
     * zip or the image; any other downloadContent value does nothing.
     */
    private fun signInAndDownload(downloadContent: String) {
        DebugLog.log(this,"$TAG - signinandproceed downloadContent $downloadContent")
        val fb = FirebaseAuth.getInstance()
        if (fb.currentUser == null) {
            // The listener is registered with this activity, so it is scoped to the activity's
            // lifecycle.
            fb.signInAnonymously().addOnCompleteListener(this) { task ->
                onSignInComplete(downloadContent, task)
            }
        } else if (downloadContent == "level") {
            downloadAssetZip()
        } else if (downloadContent == "image") {
            downloadImage()
        }
    }

    /**
     * On success it continues with the same content type; on failure the exception message goes
     * into the toast and the full message and cause go to Crashlytics.
     */
    private fun onSignInComplete(downloadContent: String, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            DebugLog.log(this,"$TAG - signInAnonymously:success")
            if (downloadContent == "level") {
                downloadAssetZip()
            } else if (downloadContent == "image") {
                downloadImage()
            }
        } else {
            val errorDetails = "Task exception message: ${task.exception?.message} --- cause: ${task.exception?.cause}"
            val errorMessage = String.format(getString(R.string.err_download_new_level), task.exception?.message)
            showDownloadError(errorMessage, "signin", errorDetails)
        }
    }

    /**
     * Removes the waiting popup before showing the toast, then logs the step and its details.
     */
    private fun showDownloadError(errorMessage: String, step: String, detail: String) {
        clearPopup()
        android.widget.Toast.makeText(this, errorMessage, android.widget.Toast.LENGTH_LONG).show()
        logDownloadError(step, detail)
    }

    /**
     * The details go into the Crashlytics log, and a generic "Download error" exception is
     * recorded with it.
     */
    private fun logDownloadError(step: String, detail: String) {
        val cl = FirebaseCrashlytics.getInstance()
        cl.log("Exception Details. - errorStep: $step - errorDetails: $detail")
        FirebaseCrashlytics.getInstance().recordException(RuntimeException("Download error"))
    }

    /**
     * Leaves the container INVISIBLE rather than GONE; onBackPressed only reacts to VISIBLE, so
     * after this a back press does nothing.
     */
    private fun clearPopup() {
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.INVISIBLE
    }

    // --- level image ---

    private fun loadCertificateImage() {
        // Certification levels always show the same drawable; other levels get the image
        // LanguageHelper finds for the target code, tier and level index.
        if (isCertifLevel) {
            Glide
                .with(applicationContext)
                .load(R.drawable.img_certif_4)
                .into(findViewById<ImageView>(R.id.level_image))
        } else {
            val imgId = LanguageHelper.findLevelImage(this, curLanguageSystem.targetCode, languageLevel, curLevel.levelIndex)
            Glide
                .with(applicationContext)
                .load(imgId)
                .into(findViewById<ImageView>(R.id.level_image))
        }
    }

    /**
     * Builds a Storage path from the target code, a tier folder (beg, int, adv or pro) and the
     * stored version; the file name also uses the levelIndex field set by downloadLevel.
     */
    private fun downloadImage() {
        val storedVersion = ParameterStore(this).getStoredVersion()
        val storageRef = FirebaseStorage.getInstance().reference

        val pathString = when (languageLevel) {
            "beginner" -> String.format("content/images/%s/beg/%s", curLanguageSystem.targetCode, storedVersion)
            "intermediate" -> String.format("content/images/%s/int/%s", curLanguageSystem.targetCode, storedVersion)
            "advanced" -> String.format("content/images/%s/adv/%s", curLanguageSystem.targetCode, storedVersion)
            "business" -> String.format("content/images/%s/pro/%s", curLanguageSystem.targetCode, storedVersion)
            else -> ""
        }

        val fileName = when (languageLevel) {
            "beginner" -> String.format("%s_beg_lvl%d_001", curLanguageSystem.targetCode, levelIndex)
            "intermediate" -> String.format("%s_int_lvl%d_001", curLanguageSystem.targetCode, levelIndex)
            "advanced" -> String.format("%s_adv_lvl%d_001", curLanguageSystem.targetCode, levelIndex)
            "business" -> String.format("%s_pro_lvl%d_001", curLanguageSystem.targetCode, levelIndex)
            else -> ""
        }

        // Example: target code "xx", beginner, level 2 resolves to
        // content/images/xx/beg/<version>/xx_beg_lvl2_001.jpg.
        val imgRef = storageRef.child("$pathString/$fileName.jpg")
        imgRef.downloadUrl
            .addOnSuccessListener { uri -> onImageUrl(fileName, uri) }
            .addOnFailureListener { exception -> onImageUrlFailed(exception) }
    }

    /**
     * Passes the resolved URL to ImageDownloadTask under the name with ".jpg" added.
     */
    private fun onImageUrl(imgFileName: String, uri: Uri) {
        val fileUrl = uri.toString()
        downloadLevelImage(fileUrl, "$imgFileName.jpg")
    }

    /**
     * Marks the image as handled even on failure, then removes the popup and reports the error.
     */
    private fun onImageUrlFailed(exception: Exception) {
        imageDownloaded = true
        val errorDetails = "Exception message: ${exception.message} ------ exception cause: ${exception.cause}"
        val errorMessage = String.format(getString(R.string.err_download_new_level), exception.localizedMessage)
        showDownloadError(errorMessage, "download_url_image", errorDetails)
    }

    private fun downloadLevelImage(imageUrl: String, fileName: String) {
        ImageDownloadTask(this, imageUrl, fileName) { resultCode ->
            onImageDownloaded(resultCode)
        }.execute()
    }

    /**
     * Success and failure are only logged differently; in both cases the popup closes and the
     * intro is redrawn.
     */
    private fun onImageDownloaded(resultCode: Int) {
        DebugLog.log(this,"$TAG - download level image return")
        if (resultCode != 1) {
            DebugLog.log(this,"$TAG - error while downloading level image return")
        } else {
            DebugLog.log(this,"$TAG - level image downloaded successfully")
        }
        imageDownloaded = true
        clearPopup()
        showLevelIntro()
    }

    // --- download assets ---

    private fun downloadAssets(url: String) {
        // The task runs asynchronously, so the log line after execute is written before the result
        // arrives.
        LevelDownloadTask(this, url) { resultCode ->
            onAssetsDownloaded(resultCode)
        }.execute()
        DebugLog.log(this,"$TAG - after download assets execute")
    }

    /**
     * Any result other than 1 is reported as a storage write error and leaves assetsInserted
     * false, so this download never triggers onDownloadsReady.
     */
    private fun onAssetsDownloaded(resultCode: Int) {
        if (resultCode != 1) {
            val errorMessage = getString(R.string.err_new_lvl_no_internet)
            showDownloadError(errorMessage, "download_assets", "error while writing in internal storage")
        } else {
            assetsInserted = true
            DebugLog.log(this,"$TAG - asset content inserted successfully")
            // Finishes the download when the content file is already in, or when only the zip was
            // requested for this download.
            if (dbContentInserted || isDownloadingNextLevel) {onDownloadsReady()}
        }
    }


    /**
     * Resolves the level zip in Storage; beginner and intermediate file names start with the
     * source and target codes, while advanced and business names use only the target code.
     */
    private fun downloadAssetZip() {
        val storedVersion = ParameterStore(this).getStoredVersion()
        val storageRef = FirebaseStorage.getInstance().reference

        val pathString = when (languageLevel) {
            "beginner" -> String.format("content/assets/from-%s/%s/beg/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            "intermediate" -> String.format("content/assets/from-%s/%s/int/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            "advanced" -> String.format("content/assets/from-%s/%s/adv/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            "business" -> String.format("content/assets/from-%s/%s/pro/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            else -> ""
        }

        // Example: source "aa", target "bb", intermediate, level 4 gives
        // content/assets/from-aa/bb/int/<version>/aa_bb_int_lvl4.zip.
        val fileName = when (languageLevel) {
            "beginner" -> String.format("%s_%s_beg_lvl%d.zip", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, levelIndex)
            "intermediate" -> String.format("%s_%s_int_lvl%d.zip", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, levelIndex)
            "advanced" -> String.format("%s_adv_lvl%d.zip", curLanguageSystem.targetCode, levelIndex)
            "business" -> String.format("%s_pro_lvl%d.zip", curLanguageSystem.targetCode, levelIndex)
            else -> ""
        }

        DebugLog.log(this,"$TAG - download asset zip path: $pathString/$fileName")

        val assetRef = storageRef.child("$pathString/$fileName")
        assetRef.downloadUrl
            .addOnSuccessListener { uri -> onAssetUrl(uri) }
            .addOnFailureListener { exception -> onAssetUrlFailed(exception) }
    }

    /**
     * Resets both completion flags before starting the downloads, so results left from an earlier
     * download cannot count.
     */
    private fun onAssetUrl(uri: Uri) {
        assetsInserted = false
        dbContentInserted = false
        val fileUrl = uri.toString()
        downloadAssets(fileUrl)
        // The content file is skipped when only the zip is wanted, matching the check in
        // onAssetsDownloaded.
        if (!isDownloadingNextLevel)downloadDbContent()
    }

    /**
     * When the current level is the last one, a missing next level shows the all-finished popup
     * instead of an error.
     */
    private fun onAssetUrlFailed(exception: Exception) {
        if (isLastLevel) {
            showAllFinishedPopup()
        } else {
            val errorDetails = "Exception message: ${exception.message} ------ exception cause: ${exception.cause}"
            val errorMessage = String.format(getString(R.string.err_download_new_level), exception.localizedMessage)
            showDownloadError(errorMessage, "download_url_assets", errorDetails)
        }
    }

    // --- download db content ---

    private fun downloadDbContent() {
        // Fetches the level's JSON content file, using the stored assets version instead of the
        // version used for the zip and image paths.
        DebugLog.log(this,"$TAG - before download db content")
        val storedVersion = ParameterStore(this).getStoredAssetsVersion()
        val storageRef = FirebaseStorage.getInstance().reference

        // The beginner path has no tier folder, while the other tiers add int, adv or pro after
        // the target code.
        val pathString = when (languageLevel) {
            "beginner" -> String.format("content/db/from-%s/%s/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            "intermediate" -> String.format("content/db/from-%s/%s/int/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            "advanced" -> String.format("content/db/from-%s/%s/adv/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            "business" -> String.format("content/db/from-%s/%s/pro/%s", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, storedVersion)
            else -> ""
        }

        val fileName = when (languageLevel) {
            "beginner" -> String.format("%s_%s_lvl%d_content.txt", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, levelIndex)
            "intermediate" -> String.format("%s_%s_int_lvl%d_content.txt", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, levelIndex)
            "advanced" -> String.format("%s_%s_adv_lvl%d_content.txt", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, levelIndex)
            "business" -> String.format("%s_%s_pro_lvl%d_content.txt", curLanguageSystem.sourceCode, curLanguageSystem.targetCode, levelIndex)
            else -> ""
        }

        DebugLog.log(this,"$TAG - download content path: $pathString/$fileName")

        val contentRef = storageRef.child("$pathString/$fileName")
        // The download is capped at 1024 * 128 = 131072 bytes; success, failure and cancel each
        // have their own handler.
        contentRef.getBytes(1024L * 128)
            .addOnSuccessListener { bytes -> onDbDownloaded(bytes) }
            .addOnFailureListener { exception -> onDbDownloadFailed(exception) }
            .addOnCanceledListener { onDbDownloadCanceled() }
    }

    /**
     * Decodes the bytes to text, parses them as one JSON object and imports it with the stored
     * purpose and tier before setting dbContentInserted.
     */
    private fun onDbDownloaded(bytes: ByteArray) {
        DebugLog.log(this,"$TAG - db content downloaded successfully")
        val downloadContent = String(bytes)
        val file = JSONObject(downloadContent)
        val updateManager = ContentDatabaseUpdater(this)
        updateManager.importContent(file, downloadPurpose, languageLevel)
        dbContentInserted = true
        DebugLog.log(this,"$TAG - db content inserted successfully")
        // Completes the pair only if the zip already succeeded; otherwise onAssetsDownloaded will
        // call onDownloadsReady later.
        if (assetsInserted) { onDownloadsReady() }
    }

    /**
     * Follows the same last-level rule as onAssetUrlFailed.
     */
    private fun onDbDownloadFailed(exception: Exception) {
        if (isLastLevel) {
            showAllFinishedPopup()
        } else {
            val errorDetails = "Exception message: ${exception.message} ------ exception cause: ${exception.cause}"
            val errorMessage = String.format(getString(R.string.err_download_new_level), exception.localizedMessage)
            showDownloadError(errorMessage, "download_content", errorDetails)
        }
    }

    /**
     * Reports a cancel with a fixed "User canceled" text in place of an exception message.
     */
    private fun onDbDownloadCanceled() {
        val errorMessage = String.format(getString(R.string.err_download_new_level), "User canceled")
        showDownloadError(errorMessage, "download_content", "canceled")
    }

    /**
     * Runs once both parts are in, or the zip alone when isDownloadingNextLevel is set, and is the
     * only place here that records a level as downloaded.
     */
    private fun onDownloadsReady() {

        val contentDatabaseHandler = DownloadedLevelRepository(this)
        // The "finished" record raises getHighestLevelDownloaded, which isNextLevelDownloaded and
        // onNextPressed read.
        contentDatabaseHandler.insertDownloadedLevel(curLanguageSystem.sourceLanguage, curLanguageSystem.courseName, levelIndex, "finished")
        clearPopup()
        // After a next-level download the screen advances; after a level 1 download the first
        // lesson starts only if no unit has been done yet.
        if (isLevelCompleted){
            goToNextLevel()
        }else{
            if(curLevel.levelIndex == 1 && userUnitsNb == 0){
                startLessonByLevel()
            }
        }

    }

    // --- downloading popup ---

    private fun showDownloadPopup() {
        // Title, then two paragraphs; the title is upper-cased in the device's default locale.
        val waitingText = arrayOf("", "", "")
        waitingText[0] = getString(R.string.pop_dl_title).uppercase(Locale.getDefault())
        waitingText[1] = getString(R.string.pop_dl_p1)
        waitingText[2] = getString(R.string.pop_dl_p2)

        val popupLayer = findViewById<FrameLayout>(R.id.ui_popup_container)
        DialogPopups(this, popupLayer).showWaitingPopup(waitingText)
    }


    // --- Menu Popup ---

    private fun showMenuPopup() {

        // Inflates the menu into the shared container; the second and third items change with
        // source language, country code and tier, and each of the three buttons has its own
        // handler.
        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.popup_menu, findViewById(R.id.ui_popup_container), false)
        Glide.with(applicationContext)
            .load(R.drawable.thumbnail_plane)
            .centerCrop()
            .dontAnimate()
            .into(popupView.findViewById<ImageView>(R.id.prize_image))

        popupView.findViewById<TextView>(R.id.prize1_title).text = getString(R.string.menu_lang_title)
        popupView.findViewById<TextView>(R.id.prize1_desc).text = getString(R.string.menu_lang_subtitle)

        popupView.findViewById<Button>(R.id.prize_btn).setOnClickListener { onMenuLanguageClick(popupView, it) }

        // French-source users see either the fixed French book text, when subscribed or outside
        // "FRA", or the premium item; the pin views are hidden in both cases.
        if (curLanguageSystem.sourceLanguage== "french") {
            if(curUser.isSubscribed || countryCode != "FRA") {
                popupView.findViewById<TextView>(R.id.prize2_title).text = "Achète notre livre"
                popupView.findViewById<TextView>(R.id.prize2_desc).text = "Pour aller encore plus loin"
                Glide.with(applicationContext)
                    .load(R.drawable.certif_skill_1)
                    .centerCrop()
                    .dontAnimate()
                    .into(popupView.findViewById<ImageView>(R.id.prize2_badge))
            } else {
                popupView.findViewById<TextView>(R.id.prize2_title).text = getString(R.string.menu_premium_title)
                popupView.findViewById<TextView>(R.id.prize2_desc).text = getString(R.string.menu_premium_subtitle)
                Glide.with(applicationContext)
                    .load(R.drawable.certif_skill_2)
                    .centerCrop()
                    .dontAnimate()
                    .into(popupView.findViewById<ImageView>(R.id.prize2_badge))
            }
            popupView.findViewById<Button>(R.id.prize2_btn).visibility = View.VISIBLE
            popupView.findViewById<FrameLayout>(R.id.pin_btn).visibility = View.GONE
            popupView.findViewById<ImageView>(R.id.pin_badge).visibility = View.GONE
        } else {
            Glide.with(applicationContext)
                .load(R.drawable.thumbnail_stairs)
                .centerCrop()
                .dontAnimate()
                .into(popupView.findViewById<ImageView>(R.id.prize2_badge))
            popupView.findViewById<TextView>(R.id.prize2_title).text = getString(R.string.menu_change_level_title)
            popupView.findViewById<TextView>(R.id.prize2_desc).text = getString(R.string.menu_change_level_subtitle)
            // For other sources the change-level button appears only when the language pair has
            // several tiers; otherwise the pin views take its place.
            val hasMultipleLevels = LanguageHelper.hasMultipleLevels(curLanguageSystem.sourceLanguage, curLanguageSystem.courseName)

           DebugLog.log(this,"$TAG - sourcelang ${curLanguageSystem.sourceLanguage} - targetlang ${curLanguageSystem.courseName} lang has multiple levels $hasMultipleLevels")
            popupView.findViewById<Button>(R.id.prize2_btn).visibility = if (hasMultipleLevels) View.VISIBLE else View.GONE
            popupView.findViewById<FrameLayout>(R.id.pin_btn).visibility = if (hasMultipleLevels) View.GONE else View.VISIBLE
            popupView.findViewById<ImageView>(R.id.pin_badge).visibility = if (hasMultipleLevels) View.GONE else View.VISIBLE
        }
        popupView.findViewById<Button>(R.id.prize2_btn).setOnClickListener { onMenuLevelClick(popupView, it) }

        // The third item is settings for French source in "FRA", vocabulary for beginner, and the
        // social item for everyone else, matching the branches in onMenuSocialClick.
        if (curLanguageSystem.sourceLanguage == "french" && countryCode == "FRA") {
            Glide.with(applicationContext)
                .load(R.drawable.certif_skill_3)
                .centerCrop()
                .dontAnimate()
                .into(popupView.findViewById<ImageView>(R.id.prize3_badge))
            popupView.findViewById<TextView>(R.id.prize3_title).text = getString(R.string.menu_param_title)
            popupView.findViewById<TextView>(R.id.prize3_desc).text =  getString(R.string.menu_param_subtitle)
        }else if (languageLevel=="beginner"){
            Glide.with(applicationContext)
                .load(R.drawable.certif_skill_1)
                .centerCrop()
                .dontAnimate()
                .into(popupView.findViewById<ImageView>(R.id.prize3_badge))
            popupView.findViewById<TextView>(R.id.prize3_title).text = getString(R.string.menu_voc_title)
            popupView.findViewById<TextView>(R.id.prize3_desc).text =  getString(R.string.menu_voc_subtitle)
        }else{
            Glide.with(applicationContext)
                .load(R.drawable.thumbnail_tiktok)
                .centerCrop()
                .dontAnimate()
                .into(popupView.findViewById<ImageView>(R.id.prize3_badge))
            popupView.findViewById<TextView>(R.id.prize3_title).text = getString(R.string.menu_social_title)
            popupView.findViewById<TextView>(R.id.prize3_desc).text =  getString(R.string.menu_social_subtitle)
        }
        popupView.findViewById<Button>(R.id.prize3_btn).setOnClickListener { onMenuSocialClick(popupView, it) }

        popupView.findViewById<Button>(R.id.close_btn).setOnClickListener { onMenuCloseClick(it) }

        // Clears earlier popups so the menu does not stack on top of them.
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)

        // Records the current language pair through LanguageHelper every time the menu opens.
        LanguageHelper.recordLanguageChoice(curLanguageSystem.sourceLanguage, curLanguageSystem.courseName)
        // The badge is hidden, given its animation, then shown again, so it animates in from
        // hidden.
        popupView.findViewById<ConstraintLayout>(R.id.progress_badge).visibility = View.INVISIBLE
        val badgeAnimation = AnimationUtils.loadAnimation(this, R.anim.appear_up_badge)
        popupView.findViewById<ConstraintLayout>(R.id.progress_badge)?.startAnimation(badgeAnimation)
        popupView.findViewById<ConstraintLayout>(R.id.progress_badge)?.visibility = View.VISIBLE

        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }

    /**
     * Opens the language chooser without the tier step.
     */
    private fun onMenuLanguageClick(popupView: View, it: View) {
        val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
        popupView.findViewById<TextView>(R.id.prize1_title).startAnimation(anim)
        openLanguageChooserNoLevel()
    }

    /**
     * For French source in "FRA", subscribers open the external URL and others get the trial
     * popup; everyone else opens the language chooser with the tier step.
     */
    private fun onMenuLevelClick(popupView: View, it: View) {
        val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
        popupView.findViewById<TextView>(R.id.prize2_title).startAnimation(anim)
        val isGlobalOffer = curLanguageSystem.sourceLanguage == "french" && countryCode == "FRA"
        if (isGlobalOffer) {
            if (curUser.isSubscribed) openExternalUrl() else showTrialPopup()
        } else {
            openLanguageChooser()
        }
    }

    /**
     * Uses the same three branches as the third menu item's text in showMenuPopup.
     */
    private fun onMenuSocialClick(popupView: View, it: View) {
        val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
        popupView.findViewById<TextView>(R.id.prize3_title).startAnimation(anim)
        val isGlobalOffer = curLanguageSystem.sourceLanguage == "french" && countryCode == "FRA"
        if (isGlobalOffer) {
            openParameters()
        } else if (languageLevel == "beginner") {

            // The menu is removed before BagActivity opens because this screen is not finished.
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
            openBag()
        } else {
            openWebsite()
        }
    }

    /**
     * Hides with GONE, unlike closePopup and clearPopup, which use INVISIBLE.
     */
    private fun onMenuCloseClick(it: View) {
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
    }

    // --- End level popup---

    private fun showEndLevelPopup() {

        // Built from the shared end-level layout with congratulation texts and two buttons, next
        // level and close.
        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.popup_end_level, findViewById<FrameLayout>(R.id.ui_popup_container), false)

        popupView.findViewById<TextView>(R.id.popup_title).text = getString(R.string.word_congrats)
        popupView.findViewById<TextView>(R.id.popup_subtitle).text = getString(R.string.popup_new_lvl_subtitle)
        popupView.findViewById<TextView>(R.id.popup_desc_1).text = getString(R.string.popup_new_lvl_desc1)
        popupView.findViewById<TextView>(R.id.popup_desc_2).text = getString(R.string.popup_new_lvl_desc2)
        popupView.findViewById<Button>(R.id.popup_confirm_btn).text = getString(R.string.word_next_level).uppercase(Locale.ROOT)
        popupView.findViewById<Button>(R.id.popup_cancel_btn).visibility = View.VISIBLE
        popupView.findViewById<Button>(R.id.popup_cancel_btn).text = getString(R.string.word_close).uppercase(Locale.ROOT)

        popupView.findViewById<Button>(R.id.popup_confirm_btn).setOnClickListener { onContinueClick(it) }
        popupView.findViewById<Button>(R.id.popup_cancel_btn).setOnClickListener { onCloseClick(it) }

        // Added without clearing the container first, so it sits above any view already there.
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }

    /**
     * Repeats the finished-level branch of onNextPressed: recap levels advance at once, others
     * advance or download.
     */
    private fun onContinueClick(it: View) {
        it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        if (isRecapLevel) goToNextLevel() else {
            if (isNextLevelDownloaded()) { goToNextLevel() } else downloadNextLevel()
        }
    }

    private fun onCloseClick(it: View) {
        it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
    }

    // --- All finished popup---

    private fun showAllFinishedPopup() {

        // Reuses the end-level layout with the all-finished texts and a single confirm button.
        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.popup_end_level, findViewById<FrameLayout>(R.id.ui_popup_container), false)

        popupView.findViewById<TextView>(R.id.popup_title).text = getString(R.string.word_whoah)
        popupView.findViewById<TextView>(R.id.popup_subtitle).text = getString(R.string.all_lvl_finished_subtitle)
        popupView.findViewById<TextView>(R.id.popup_desc_1).text = getString(R.string.all_lvl_finished_desc1)
        popupView.findViewById<TextView>(R.id.popup_desc_2).text = getString(R.string.all_lvl_finished_desc2)
        popupView.findViewById<Button>(R.id.popup_confirm_btn).text = getString(R.string.word_got_it).uppercase(Locale.ROOT)
        // The cancel button is hidden because this popup only has one choice.
        popupView.findViewById<Button>(R.id.popup_cancel_btn).visibility = View.GONE

        popupView.findViewById<Button>(R.id.popup_confirm_btn).setOnClickListener { onFinishedClick(it) }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }

    private fun onFinishedClick(it: View) {
        it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
    }

    // --- Premium trial popup ---

    private fun showTrialPopup() {
        // First step of a three-step chain: trial, then popup_premium_prizes_2, then
        // popup_premium_prizes_3, which opens the premium screen.
        val popupView = layoutInflater.inflate(R.layout.popup_premium_trial, findViewById<FrameLayout>(R.id.ui_popup_container), false)

        popupView.findViewById<Button>(R.id.trial_btn).setOnClickListener { onTrialClick(it) }
        popupView.findViewById<Button>(R.id.trial_close_btn).setOnClickListener { onTrialClose(it) }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_learning))
    }

    private fun onTrialClick(view: View) {
        view.startAnimation(clickAnimation)
        showPremiumPrizes()
    }
    /**
     * Added on top of the trial view without removing it; the close buttons call closePopup, which
     * clears every stacked view at once.
     */
    private fun showPremiumPrizes() {
        val popupView = layoutInflater.inflate(R.layout.popup_premium_prizes_2, findViewById<FrameLayout>(R.id.ui_popup_container), false)
        popupView.findViewById<Button>(R.id.prizes2_btn).setOnClickListener { onPrizeClick(it) }
        popupView.findViewById<Button>(R.id.prizes2_close_btn).setOnClickListener { onPrizeClose(it) }
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }
    private fun onPrizeClick(view: View) {
        view.startAnimation(clickAnimation)
        showPrizesPopup()
    }
    private fun onPrizeClose(view: View) {
        closePopup()
    }
    /**
     * Last step of the chain; its main button opens Activity_Premium_2.
     */
    private fun showPrizesPopup() {

        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.popup_premium_prizes_3, findViewById<FrameLayout>(R.id.ui_popup_container), false)

        popupView.findViewById<Button>(R.id.prizes3_btn).setOnClickListener { onPrizeThreeClick(it) }
        popupView.findViewById<Button>(R.id.prizes3_close_btn).setOnClickListener { onClosePopup(it) }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }
    private fun onPrizeThreeClick(view: View) {
        view.startAnimation(clickAnimation)
        openPremium()
    }
    private fun onClosePopup(view: View) {
        closePopup()
    }
    private fun onTrialClose(view: View) {
        closePopup()
    }
    // --- Rating popup ---

    private fun showRatingPopup() {
        // The flag is set first so routeNextStep cannot show this popup a second time on this
        // screen.
        ratingShown = true
        val popupView = layoutInflater.inflate(R.layout.popup_rating, findViewById<FrameLayout>(R.id.ui_popup_container), false)

        popupView.findViewById<TextView>(R.id.tv_rating_title).text = getString(R.string.pop_rating_title)
        popupView.findViewById<TextView>(R.id.tv_rating_disclaimer).text = getString(R.string.pop_rating_disclaimer)

        popupView.findViewById<Button>(R.id.btn_rate).text = getString(R.string.pop_rating_rate_btn)
        popupView.findViewById<Button>(R.id.btn_skip).text = getString(R.string.pop_rating_skip_btn)

        popupView.findViewById<Button>(R.id.btn_rate).setOnClickListener { onRatingRate(it) }
        popupView.findViewById<Button>(R.id.btn_skip).setOnClickListener { onRatingSkip(it) }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_learning))
    }

    /**
     * Logs a positive rating with course and user counters, stores the rated mark, then tries the
     * store page for this app.
     */
    private fun onRatingRate(view: View) {
        view.startAnimation(clickAnimation)

        val loggerApp = AnalyticsLogger2(this)
        loggerApp.logAppRating(true, curLanguageSystem.courseName, curUser.levelCount, curUser.doneKms)

        val sp = PreferencesStore(this)
        sp.markRated()

        val packageName = this.packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                // A market: URI goes to the store app; the catch shows a toast if no activity can
                // handle it.
                data = Uri.parse("market://details?id=$packageName")
            })
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "Unable to open Google Play to write a review", android.widget.Toast.LENGTH_LONG).show()
        }

        closePopup()
    }

    /**
     * Logs a skip and, unlike the rate path, goes on to show the lesson panel before closing the
     * popup.
     */
    private fun onRatingSkip(view: View) {
        view.startAnimation(clickAnimation)
        val loggerApp = AnalyticsLogger2(this)
        loggerApp.logAppRating(false, curLanguageSystem.courseName, curUser.levelCount, curUser.doneKms)
        showMainContent()
        closePopup()
    }

    /**
     * Empties the container and hides it with INVISIBLE.
     */
    private fun closePopup() {
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.INVISIBLE
    }

    // --- Navigation ---
    private fun openExternalUrl() {
        // Opens the URL from LanguageHelper.getAmazonUrl in whatever app handles ACTION_VIEW.
        val url = LanguageHelper.getAmazonUrl()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
    /**
     * French source opens Activity_Parameters; any other source opens Activity_Parameters_Int.
     */
    private fun openParameters(){
        if (curLanguageSystem.sourceLanguage== "french") {
            startActivity(Intent(this, Activity_Parameters::class.java))
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } else {
            startActivity(Intent(this, Activity_Parameters_Int::class.java))
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }
    private fun openPremium() {
        startActivity(Intent(this, Activity_Premium_2::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }


    /**
     * Finishes this screen, so coming back from the lottery creates a new instance that runs
     * onCreate again.
     */
    private fun openLottery(){
        startActivity(Intent(this, Activity_Lottery::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun openBag(){
        startActivity(Intent(this, BagActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
    /**
     * Opens the URL from LanguageHelper.getTikTokUrl in whatever app handles ACTION_VIEW.
     */
    private fun openWebsite() {
        val url = LanguageHelper.getTikTokUrl()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
    /**
     * The "showLanguageLevel" extra tells ChooseLanguageActivity whether to include the tier step;
     * this variant sets it to true.
     */
    private fun openLanguageChooser() {
        val intent = Intent(this, com.jalranix.app_fr.Activity.Start.ChooseLanguageActivity::class.java)
        intent.putExtra("showLanguageLevel", true)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
    private fun openLanguageChooserNoLevel() {
        val intent = Intent(this, com.jalranix.app_fr.Activity.Start.ChooseLanguageActivity::class.java)
        intent.putExtra("showLanguageLevel", false)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Releases the player before the base class tears down the activity.
     */
    override fun onDestroy() {
        this.releaseMediaPlayer()
        super.onDestroy()
    }
    /**
     * A visible popup is closed; otherwise the method returns without calling super, so back does
     * not leave this screen.
     */
    override fun onBackPressed() {
        if (findViewById<FrameLayout>(R.id.ui_popup_container).visibility == View.VISIBLE) { closePopup(); return }
    }
}
