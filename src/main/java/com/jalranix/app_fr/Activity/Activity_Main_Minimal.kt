/*
 * Runs a course home screen: it loads the current level and the user's finished units in it,
 * derives flags (unlocked, last level, recap, review, certification), then redraws one of four
 * stacked layouts and a shared popup container. Buttons lead to a lesson start, a level switch or
 * a level download. A download signs in to Firebase if needed, fetches an asset zip and, unless
 * the current level itself is fetched, a JSON content file, and goes on only once both have
 * landed. Level state sits in mutable fields refreshed by getCurrentLevel, loadLevelData,
 * updateLevelFlags and refreshMainView, in that order.
 */
package com.jalranix.app_fr.Activity

import android.animation.ValueAnimator
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.R
import com.jalranix.app_fr.Activity.Start.ChooseLanguageActivity
import app.download.ImageDownloadTask
import app.download.LevelDownloadTask
import app.model.CourseRecord
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import org.json.JSONObject
import app.progress.ActivityNavigator
import app.progress.AnalyticsLogger2
import app.progress.ContentDatabaseUpdater
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.DownloadedLevelRepository
import app.progress.LanguageHelper
import app.progress.LevelRepository
import app.progress.NetworkChecker
import app.progress.ParameterStore
import app.progress.PreferencesStore
import app.progress.ProgressBarAnimation
import app.progress.UserUnitRepository
import app.progress.settings
import java.util.Locale

/**
 * Holds all screen state in plain fields and never reads savedInstanceState, so every value is
 * rebuilt from settings and the repositories each time onCreate runs.
 */
class Activity_Main_Minimal : BaseActivity() {
    /**
     * Set in onCreate from settings.currentLanguage; its source and target codes and course name
     * feed every storage path, repository query and LanguageHelper call below, so nothing may read
     * it before onCreate assigns it.
     */
    private lateinit var languageSystem: Language
    /**
     * Comes from LanguageHelper.isSourceAllowed for the source language; when false, the
     * free-trial button, the premium lesson cap and the premium progress button are all skipped.
     */
    private var premiumEnabled:Boolean = false
    /**
     * Mutated in place when the level changes and then written back through settings.userRecord;
     * its curLevelIndex encodes certification positions as a multiple of 1000.
     */
    private lateinit var user: UserAccount
    /**
     * Loaded in refreshMainView, not in loadAnimations, so click listeners that use it depend on
     * refreshMainView having run first, which onCreate ensures by calling it before bindButtons.
     */
    private lateinit var clickAnimation: Animation
    /**
     * Number of units the user has recorded at the current level; it drives the lesson type, the
     * unit index, the tab badges and the progress percentage.
     */
    private var userUnitsCount: Int = 0
    /**
     * Count from UserUnitRepository.countUnitsInLevel; the unlock rule needs at least 2 of these
     * and getLessonType compares it against 1 and 2.
     */
    private var extraUnitsCount: Int = 0
    /**
     * Course-wide unit number, built as (level - 1) * units per level + position in level; sent to
     * the lesson screen and compared with 4 and with the multiple-of-seven rule.
     */
    private var unitIndex: Int = 0
    private var levelUnits:ArrayList<UnitViewStats> = ArrayList()
    private var lessonOffset:Int = 1
    /**
     * Holds one of "unit_written", "unit_audio_choices" or "mini_recap_written" after
     * getLessonType runs; it stays empty until a lesson start is computed, which makes the title
     * and description fall to their default branch.
     */
    private var lessonType:String = ""
    private var levelCount:Int = 1
    /**
     * Last value sent to the progress bar on a 0 to 1000 scale; each new animation starts from
     * here, and a value of exactly 1000 is reset to 0 so a full bar restarts empty.
     */
    private var progress:Float = 0F
    private var targetProgress:Float = 0F
    /**
     * One of "beginner", "intermediate", "advanced" or "business"; any other value leaves most
     * when blocks and if chains below without a matching branch, so paths stay empty and no lesson
     * starts.
     */
    private var levelType:String = ""
    private var locale:String = ""
    private var beforeDeadline:Boolean = false
    /**
     * True once the level's unit and extra-unit thresholds in updateLevelFlags are met; it
     * switches the start button from starting a lesson to moving to the next level.
     */
    private var unitsUnlocked:Boolean = false
    /**
     * True when the current level index equals the course's last level for its type; downloads
     * that fail in that state show the all-levels-finished popup instead of an error.
     */
    private var levelFinished:Boolean = false
    /**
     * Every third level (3, 6, 9...) outside certification; from such a level the next move goes
     * straight to the certification position without a download check.
     */
    private var isRecapLevel:Boolean = false
    /**
     * Levels 1, 4, 7... outside certification; going back from one of them lands on the previous
     * level's certification position.
     */
    private var isReviewLevel:Boolean = false
    /**
     * True when curLevelIndex is above 1000, that is when the user sits on an encoded
     * certification position rather than a plain level.
     */
    private var isCertifUser:Boolean = false
    /**
     * For certification users, curLevelIndex / 1000 / 3, used as the certification number shown
     * and passed to the certification screen; for example 6000 gives 2.
     */
    private var certifLevelUnits:Int = 1
    /**
     * Set before the review flow starts so startLessonIfAllowed asks for an in-app review at most
     * once per instance of this screen.
     */
    private var reviewRequested:Boolean = false
    private var downloadFailed:Boolean = false
    /**
     * Set by showLevelLockedLayout so that the next premium trial popup skips its own sound and
     * fade-in; showPremiumTrialPopup clears it again.
     */
    private var trialShown:Boolean = false
    private lateinit var blinkAnimation: Animation
    private lateinit var appearAnimation: Animation
    private lateinit var level: CourseRecord
    /**
     * -1 when the user cannot take part or is on a certification position, 0 when the prize key is
     * absent from lotteryData, otherwise the stored value; onCreate opens the lottery screen for
     * any value other than -1 and 1.
     */
    private var lotteryStatus: Int = 0
    /**
     * At most one player exists at a time; every play call releases the previous one first and
     * onDestroy releases the last.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Marks that the asset zip for the pending download was written; together with contentInserted
     * it lets whichever download finishes second call onLevelDownloaded.
     */
    private var assetsInserted: Boolean = false
    private var contentInserted: Boolean = false
    /**
     * Passed to ContentDatabaseUpdater.importContent; downloadLevel sets it to "refresh" for any
     * level above 1 and keeps "enter_new_level" for level 1.
     */
    private var downloadPurpose: String = "enter_new_level"
    /**
     * Index of the level being downloaded, read by the path builders; it can differ from
     * level.levelIndex, which is the level currently shown.
     */
    private var levelIndex: Int = 1
    /**
     * True when the current level itself is fetched through requestNextLevel; such a download
     * completes on the asset zip alone and skips the content file.
     */
    private var isNewLevelDownload: Boolean = false
    /**
     * True when the download was for the next level, so onLevelDownloaded moves the user forward
     * instead of starting a lesson.
     */
    private var isNextLevelRequested: Boolean = false

    /**
     * Builds the screen from saved settings, then handles the two one-shot flags settings.isOnline
     * and settings.isBusy, each cleared here so that they act only once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_minimal)
        // Without a user record the lateinit fields below would never be set, so the screen hands
        // over to the splash screen and returns before touching them.
        if (!settings.hasUserRecord()) { openSplash(); return }
        languageSystem = settings.currentLanguage
        // Relies on currentUser being present once hasUserRecord() returned true; the !! throws
        // otherwise.
        user = settings.currentUser!!
        levelType = LanguageHelper.getLevelFromCode(languageSystem.courseName)
        locale = LanguageHelper.getCountryCode(applicationContext)
        beforeDeadline = LanguageHelper.isBeforeDeadline()
        premiumEnabled = LanguageHelper.isSourceAllowed(languageSystem.sourceLanguage)
        // The level must be loaded before loadLevelData and updateLevelFlags, which both read
        // level.levelIndex.
        level = LevelRepository(this).getCurrentLevel()
        loadLevelData()
        updateLevelFlags()
        loadAnimations()
        showMainLayout()
        // Runs before bindButtons, so clickAnimation is already loaded when a listener first
        // fires.
        refreshMainView()
        bindButtons()
        // The flag is cleared before acting so that a later onCreate does not trigger the level
        // move again; the move then either switches at once or starts a download.
        if (settings.isOnline) {
            settings.isOnline = false
            if (isNextLevelDownloaded()) { proceedToNextLevel() }
            else { downloadNextLevel() } }
        else if (settings.isBusy) {
            if (unitsUnlocked) {
                updateLotteryStatus()
                // Any status other than -1 (not eligible) and 1 opens the lottery screen, which
                // finishes this one; otherwise the end-of-level or all-finished popup appears.
                if (lotteryStatus != -1 && lotteryStatus != 1) {
                    openLotteryActivity()
                } else {
                    if (levelFinished) { showAllLevelsFinishedPopup() }
                    else { showLevelEndPopup() }
                }
            }
            settings.isBusy = false
        }
    }

    /**
     * Only closes an open popup; super is not called, so with no popup showing the back press has
     * no effect.
     */
    override fun onBackPressed() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        if (popupLayout.visibility == View.VISIBLE) {
            hidePopupSilently()
        }
    }

    /**
     * Moves the user forward by re-encoding curLevelIndex, saves it and rebuilds the screen.
     * Examples: recap level 6 becomes 6000, a certification position; certification 6000 becomes
     * 6000 / 1000 + 1 = 7; plain level 4 becomes 5.
     */
    private fun proceedToNextLevel() {
        // Clears settings caches before the level changes, ahead of anything that reads them for
        // the new level.
        settings.clearCaches()
        if (isRecapLevel) { user.curLevelIndex = user.curLevelIndex * 1000 } // we are at a recap level - just put certif level code
        else if (isCertifUser) { user.curLevelIndex = user.curLevelIndex / 1000 + 1 } // we are at a certif level - just put next level code
        else { user.curLevelIndex += 1 } // typical case : we are at a standard (non certif) level - we just go to next level
        settings.userRecord = user
        // The repository reads the level from the saved record, so settings.userRecord must be
        // written first or the old level would load again.
        level = LevelRepository(this).getCurrentLevel()
        loadLevelData()
        updateLevelFlags()
        // Checked again after the record is rewritten; if the record is gone the splash screen
        // takes over before refreshMainView reads the user.
        if (!settings.hasUserRecord()) { openSplash(); return }
        refreshMainView()
    }

    /**
     * Starts the splash screen and finishes this one, so back does not return here.
     */
    private fun openSplash() {
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Shows only the main level layout and hides the end, finished and locked layouts; the four
     * share the screen and exactly one is meant to be visible.
     */
    private fun showMainLayout() {
        val endlayout = findViewById<ConstraintLayout>(R.id.endLevelLayout)
        endlayout.visibility = View.GONE
        val proglayout = findViewById<ConstraintLayout>(R.id.progLevelFinishedLayout)
        proglayout.visibility = View.GONE
        val lockedlayout = findViewById<ConstraintLayout>(R.id.lockedLayout)
        lockedlayout.visibility = View.GONE
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainLevelLayout)
        mainLayout.visibility = View.VISIBLE
    }

    /**
     * Gates a download on a Firebase user: with no current user it signs in anonymously first.
     * "level" leads to downloadAssetZip and "image" to loadLevelImage; any other string does
     * nothing.
     */
    private fun ensureSignedInAndDownload(downloadContent: String) {
        DebugLog.log(this, "FOLLOW - signinandproceed downloadContent " + downloadContent)
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser == null) {
            mAuth.signInAnonymously().addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    DebugLog.log(this, "FOLLOW - signInAnonymously:success")
                    if (downloadContent == "level") {
                        downloadAssetZip()
                    } else if (downloadContent == "image") {
                        loadLevelImage()
                    }
                } else {
                    // A failed sign-in ends the download with a toast and a Crashlytics record
                    // under the step name "signin"; the waiting popup is hidden by
                    // onDownloadError.
                    val errorStep = "signin"
                    val errorDetails = "Task exception message: " + task.exception?.message +
                                                " --- cause: " + task.exception?.cause.toString()
                    onDownloadError(getString(R.string.err_download_new_level)
                                                .format(task.exception?.message), errorStep, errorDetails)
                }
            }
        } else {
            if (downloadContent == "level") {
                downloadAssetZip()
            } else if (downloadContent == "image") {
                loadLevelImage()
            }
        }
    }

    /**
     * Opens the lesson screen for the unit computed by the start*Lesson methods and finishes this
     * screen; lessonType and unitIndex must already be set.
     */
    private fun startLesson() {
        DebugLog.log(this, "FOLLOW - chosen Lesson type: " + lessonType + " - userunitsnb " +
                    userUnitsCount)

        // Cleared before the lesson starts; difficulty 1 and unitViewsNb 0 below are fixed values
        // sent with every lesson.
        settings.isSignedIn = false
        val intent = Intent(this, Activity_Lesson::class.java)
        intent.putExtra("levelIndex", level.levelIndex)
        intent.putExtra("unitIndex", unitIndex)
        intent.putExtra("lessonType", lessonType)
        intent.putExtra("difficulty", 1)
        intent.putExtra("unitViewsNb", 0)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing here means the home screen is rebuilt through onCreate when the user comes
        // back.
        finish()
    }

    /**
     * Downloads the level image in the background; a return code of 1 means success, anything else
     * marks downloadFailed. Either way the popup is hidden and the view refreshed.
     */
    private fun downloadLevelImage(imgUrl: String, imgFileName: String) {
        val downloaderImg = ImageDownloadTask(this, imgUrl, imgFileName) { returnCode ->
            DebugLog.log(this, "FOLLOW - download level image return")
            if (returnCode != 1) {
                DebugLog.log(this, "FOLLOW - error while downloading level image return")
            } else {
                DebugLog.log(this, "FOLLOW - level image downloaded successfully")
            }
            downloadFailed = returnCode != 1
            hidePopup()
            refreshMainView()
        }
        downloaderImg.execute()
    }

    /**
     * Builds the storage path
     * content/images/<target>/<beg|int|adv|pro>/<version>/<target>_<abbr>_lvl<N>_001.jpg, resolves
     * its download URL and hands it to downloadLevelImage. It uses the levelIndex field, the level
     * being downloaded, not the one shown.
     */
    private fun loadLevelImage() {
        val parameterStore = ParameterStore(this)
        val version = parameterStore.getStoredVersion()
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        var imgPath = ""
        when (levelType) {
            "beginner" -> imgPath = "content/images/" + languageSystem.targetCode +
                    "/beg/" + version
            "intermediate" -> imgPath = "content/images/" + languageSystem.targetCode +
                    "/int/" + version
            "advanced" -> imgPath = "content/images/" + languageSystem.targetCode +
                    "/adv/" + version
            "business" -> imgPath = "content/images/" + languageSystem.targetCode +
                    "/pro/" + version
        }
        // For example target "es", beginner and levelIndex 3 give the name "es_beg_lvl3_001"; an
        // unknown levelType leaves both parts empty.
        var imgFileName = ""
        when (levelType) {
            "beginner" -> imgFileName = String.format("%s_beg_lvl%d_001", languageSystem.targetCode, levelIndex)
            "intermediate" -> imgFileName = String.format("%s_int_lvl%d_001", languageSystem.targetCode, levelIndex)
            "advanced" -> imgFileName = String.format("%s_adv_lvl%d_001", languageSystem.targetCode, levelIndex)
            "business" -> imgFileName = String.format("%s_pro_lvl%d_001", languageSystem.targetCode, levelIndex)
        }
        val imageReference = storageRef.child("$imgPath/$imgFileName.jpg")

        // Fetch the download URL
        imageReference.downloadUrl.addOnSuccessListener { uri ->
            val imgUrl = uri.toString()
            downloadLevelImage(imgUrl, imgFileName + ".jpg")
        }.addOnFailureListener { exception ->
            // Handle any errors
            downloadFailed = true
            val errorStep = "download_url_image"
            val errorDetails = "Exception message: " + exception.message +
                        " ------ exception cause: " + exception.cause.toString()
            val errorMessage = getString(R.string.err_download_new_level)
                .format(exception.localizedMessage)
            onDownloadError(errorMessage, errorStep, errorDetails)
        }
    }

    /**
     * A certification position always shows the same certification drawable; otherwise
     * LanguageHelper picks a drawable for the target, type and level index, which Glide loads.
     */
    private fun updateLevelImage() {
        if (isCertifUser) {
            Glide.with(applicationContext).load(R.drawable.img_certif_4)
                .into(findViewById<ImageView>(R.id.imgLevelImage))
        } else {
            val levelImage = LanguageHelper.getLevelImage(this, languageSystem.targetCode, levelType, level.levelIndex)
            Glide.with(applicationContext).load(levelImage).into(findViewById<ImageView>(R.id.imgLevelImage))
            levelImage == R.drawable.img_plane_full
        }
    }

    /**
     * Wires every home-screen button once, from onCreate; the listeners read the fields at click
     * time, so they keep working after proceedToNextLevel or goToPreviousLevel change the level.
     */
    private fun bindButtons() {
        val menuButton = findViewById<Button>(R.id.button_menu)
        // Buttons reached through ?. are tolerated if the layout lacks them; the start, next,
        // previous and culture buttons below are assumed present.
        menuButton?.setOnClickListener {
            val imageView = findViewById<ImageView>(R.id.img_lottery)
            imageView.startAnimation(clickAnimation)
            showMenuPopup()
        }
        val knowledgeButton = findViewById<Button>(R.id.button_teachers)
        knowledgeButton?.setOnClickListener {
            openTeachers()
        }
        val lotteryButton = findViewById<Button>(R.id.button_lottery)
        lotteryButton?.setOnClickListener {
            val imageView = findViewById<ImageView>(R.id.img_prog_cadeau)
            imageView.startAnimation(clickAnimation)
            openLotteryActivity()
        }
        val learningButton = findViewById<Button>(R.id.btn_lesson)
        learningButton?.setOnClickListener {
            val imageView = findViewById<ImageView>(R.id.img_lesson)
            imageView.startAnimation(clickAnimation)
            openRevision()
        }
        val unitLoopButton = findViewById<Button>(R.id.btn_loop)
        unitLoopButton?.setOnClickListener {
            val imageView = findViewById<ImageView>(R.id.img_loop)
            imageView.startAnimation(clickAnimation)
            // The loop tab leads to a different screen per level type: beginner and business open
            // the audio loop, which finishes this screen, intermediate opens knowledge cards and
            // advanced opens videos.
            if (levelType=="beginner") { openAudioLoop() } else if (levelType=="intermediate") { openKnowledgeDash() } else if (levelType=="advanced") { openVideoDash() } else if (levelType=="business") { openAudioLoop() }
        }
        val mainLessonButton = findViewById<Button>(R.id.start_button)
        // Decides what the main button does: a certification position opens the certification
        // screen; level 1 not yet unlocked starts a lesson if the combination is allowed or level
        // 1 is already downloaded, otherwise fetches it; an unlocked level moves on or downloads
        // the next one; anything else starts the next lesson.
        mainLessonButton.setOnClickListener {
            if (isCertifUser) {
                ActivityNavigator(this).openCertification(certifLevelUnits)
            } else if (level.levelIndex==1 && !unitsUnlocked) {
                // When LanguageHelper.isAllowedCombination holds for the source language and
                // course, level 1 starts without checking the download table.
                if (LanguageHelper.isAllowedCombination(languageSystem.sourceLanguage,languageSystem.courseName)) {
                    startLessonByLevel()
                } else if (getDownloadedLevelIndex()>0) {
                    // level 1 is already downloaded - launch main level directly
                    startLessonByLevel()
                } else {
                    // level 1 is not downloaded yet - download it first
                    requestNextLevel()
                }
            } else if (unitsUnlocked) {
                // user is able to enter next level
                if (isRecapLevel) {
                    // A recap level moves to its certification position, which needs no new level
                    // download.
                    proceedToNextLevel()
                } else {
                    // let's check if next level is already downloaded
                    if (isNextLevelDownloaded()) { proceedToNextLevel() }
                    else { downloadNextLevel() }
                }
            } else {
                startLessonByLevel()
            }
        }
        val nextLevelButton = findViewById<Button>(R.id.btn_next_level_prog)
        // Shown only on certification positions (see updateLevelViews), so the next level here is
        // curLevelIndex / 1000 + 1.
        nextLevelButton.setOnClickListener {
            if (isNextLevelDownloaded()) { proceedToNextLevel() }
            else { downloadNextLevel() }
        }
        val nextLevelMainButton = findViewById<Button>(R.id.btn_next_level_prog_main)
        // Same decision as the unlocked branch of the main button: a recap goes straight on,
        // otherwise the next level is used if downloaded or fetched first.
        nextLevelMainButton.setOnClickListener {
            if (isRecapLevel) {
                // this is a recap level  - let's go directly
                proceedToNextLevel()
            } else {
                if (isNextLevelDownloaded()) { proceedToNextLevel() }
                else { downloadNextLevel() }
            }
        }
        val previousLevelButton = findViewById<Button>(R.id.btn_prev_level_prog_main)
        previousLevelButton.setOnClickListener {
            goToPreviousLevel()
        }
        val culturalButton = findViewById<Button>(R.id.btn_culture)
        // Acts only for beginner courses; levels above LanguageHelper.getBeginnerQuota get an OK
        // popup saying no cultural cards exist, and other level types get no reaction.
        culturalButton.setOnClickListener {
            if (levelType == "beginner") {
                val beginnerQuota = LanguageHelper.getBeginnerQuota(levelType)
                if (level.levelIndex <= beginnerQuota) { openCultureActivity() }
                else {
                    val message = getString(R.string.no_cultural_cards)
                    DialogPopups(this, findViewById<FrameLayout>(R.id.ui_popup_container)).showOkPopup(message)
                }
            }
        }
        val showPremiumButton = findViewById<Button>(R.id.showFreeTrialButton)
        showPremiumButton?.setOnClickListener {
            showPremiumTrialPopup()
        }
    }

    /**
     * Called each time the locked layout is shown; setOnClickListener replaces the earlier
     * listener, so repeated calls do not stack handlers.
     */
    private fun bindLockedButtons() {
        findViewById<Button>(R.id.btn_back_locked).setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageView>(R.id.img_back).startAnimation(animation)
            showMainLayout()
        }
        findViewById<Button>(R.id.btn_premium_locked).setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            showPremiumTrialPopup()
        }
    }

    /**
     * Bound from updateLevelCompleteView; the start button here opens the lesson whose type and
     * unit index were just computed.
     */
    private fun bindNavigationButtons() {
        findViewById<Button>(R.id.btn_back_prog).setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageView>(R.id.img_back).startAnimation(animation)
            showMainLayout()
        }
        findViewById<Button>(R.id.btn_start_lesson_prog).setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            startLesson()
        }
    }

    /**
     * Reads the user's units and extra units for level.levelIndex, so it must follow any change of
     * level; updateLevelFlags and the progress bar depend on these counts.
     */
    private fun loadLevelData() {
        levelUnits = UserUnitRepository(this).getUserUnitsAtLevel(level.levelIndex) // user's units done in the current level
        userUnitsCount = levelUnits.size
        extraUnitsCount = UserUnitRepository(this).countUnitsInLevel(level.levelIndex, languageSystem)
    }

    /**
     * Builds the prize key "<sourceCode>_<targetCode>_<levelIndex>", for example "fr_en_4", and
     * looks it up in the user's lotteryData.
     */
    private fun updateLotteryStatus() {
        var key: String
        if (LanguageHelper.isOptional(languageSystem.sourceLanguage) && !isCertifUser) {
            // key of the prize category
            key = languageSystem.sourceCode + "_" + languageSystem.targetCode
            key += "_" + level.levelIndex
            lotteryStatus = if (user.lotteryData.has(key)) { // user has entered this prize category
                // The stored value is turned into text and parsed, so a value that is not an
                // integer throws NumberFormatException here.
                user.lotteryData.get(key).toString().toInt()
            } else { // user has not entered this prize category yet
                0
            }
        } else { // user cannot participate to prize category or is doing a certification level
            lotteryStatus = -1
        }
        DebugLog.log(this, "FOLLOW - lottery status int " + lotteryStatus)
    }

    /**
     * Derives the unlock and last-level flags from the type: beginner needs 12 units, intermediate
     * 6, advanced 8, business 6, each plus 2 extra units. The last level is the course lesson
     * count for beginner, 10 for intermediate, 20 for advanced and 3*8+2 = 26 for business.
     */
    private fun updateLevelFlags() {
        if (levelType=="beginner") {
            // Example: beginner with 12 units and 1 extra unit stays locked; a second extra unit
            // unlocks the next level.
            unitsUnlocked = userUnitsCount >= 12 && extraUnitsCount >= 2
            levelFinished = level.levelIndex == LanguageHelper.getLessonCount(languageSystem.sourceLanguage,languageSystem.courseName)
        } else if (levelType=="intermediate") {
            unitsUnlocked = userUnitsCount >= 6 && extraUnitsCount >= 2
            levelFinished = level.levelIndex == 10
        } else if (levelType == "advanced") {
            unitsUnlocked = userUnitsCount >= 8 && extraUnitsCount >= 2
            levelFinished = level.levelIndex == 20
        } else if (levelType == "business") {
            unitsUnlocked = userUnitsCount >= 6 && extraUnitsCount >= 2
            levelFinished = level.levelIndex == 3*8+2
        }
        // Recap and review depend on level.levelIndex modulo 3, so level 1 counts as a review
        // level and levels 3, 6, 9 as recaps; both are forced false on certification positions.
        isCertifUser = user.curLevelIndex > 1000
        isRecapLevel = !isCertifUser && level.levelIndex % 3 == 0
        isReviewLevel = !isCertifUser && level.levelIndex % 3 == 1
        if (isCertifUser ) {
            // Integer division twice: curLevelIndex 9000 gives 9 and then 3.
            certifLevelUnits = user.curLevelIndex / 1000 / 3
        }
    }

    /**
     * Picks the next lesson kind from units and extra units done. Beginner: an audio lesson at 6
     * units with no extra or at 12 units with fewer than 2 extras, a mini recap when units % 3 ==
     * 2, otherwise a written unit. Other types only insert the audio lesson, at their half and
     * full unit counts.
     */
    private fun getLessonType(unitsDone: Int, extraUnitsDone: Int): String {
        var type = "unit_written"
        if (levelType == "beginner") {
            // The audio check runs first; 6 and 12 are multiples of 3, so they never clash with
            // the recap rule. Example: 5 units give "mini_recap_written", 6 units with 0 extras
            // give "unit_audio_choices".
            if ((unitsDone == 6 && extraUnitsDone < 1) || (unitsDone == 12 && extraUnitsDone < 2)) {
                type = "unit_audio_choices"
            } else if (unitsDone % 3 == 2) {
                type = "mini_recap_written"
            }
            return type
        }
        if (levelType == "intermediate") {
            // Intermediate and business use 3 and 6, advanced uses 4 and 8, matching
            // getUnitsPerLevel.
            return if ((unitsDone == 3 && extraUnitsDone < 1) || (unitsDone == 6 && extraUnitsDone < 2)) "unit_audio_choices" else type
        }
        if (levelType == "advanced") {
            return if ((unitsDone == 4 && extraUnitsDone < 1) || (unitsDone == 8 && extraUnitsDone < 2)) "unit_audio_choices" else type
        }
        return if (levelType == "business" && ((unitsDone == 3 && extraUnitsDone < 1) || (unitsDone == 6 && extraUnitsDone < 2))) "unit_audio_choices" else type
    }

    /**
     * Reuses the end-level popup layout with the all-finished texts and only an OK button, which
     * empties and hides the container. The view is added without clearing the container first, so
     * anything already in it stays underneath.
     */
    private fun showAllLevelsFinishedPopup() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popupView = layoutInflater.inflate(R.layout.popup_end_level, popupLayout, false)
        val titleView = popupView.findViewById<TextView>(R.id.tvDialogTitle)
        titleView.text = getString(R.string.word_whoah)
        val subtitle = popupView.findViewById<TextView>(R.id.tv_subtitle)
        subtitle.text = getString(R.string.all_lvl_finished_subtitle)
        val desc1 = popupView.findViewById<TextView>(R.id.tv_desc_1)
        desc1.text = getString(R.string.all_lvl_finished_desc1)
        val desc2 = popupView.findViewById<TextView>(R.id.tv_desc_2)
        desc2.text = getString(R.string.all_lvl_finished_desc2)
        val okButton = popupView.findViewById<Button>(R.id.btn_ok_dialog)
        okButton.text = getString(R.string.word_got_it).uppercase(Locale.ROOT)
        val cancelButton = popupView.findViewById<Button>(R.id.btn_cancel_dialog)
        cancelButton.visibility = View.GONE
        okButton.setOnClickListener {
            okButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            popupLayout.removeAllViews()
            popupLayout.visibility = View.GONE
        }
        popupLayout.addView(popupView)
        popupLayout.visibility = View.VISIBLE
    }

    /**
     * Finishes this screen after launching the lottery screen, unlike the other open* helpers that
     * leave it on the back stack.
     */
    private fun openLotteryActivity() {
        val intent = Intent(this, Activity_Lottery::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun openBag() {
        startActivity(Intent(this, BagActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * The two language-choice entries differ only in the showLanguageLevel extra, true when opened
     * from the change-level menu entry.
     */
    private fun openChooseLanguageWithLevel() {
        val intent = Intent(this, ChooseLanguageActivity::class.java)
        intent.putExtra("showLanguageLevel", true)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun openChooseLanguage() {
        val intent = Intent(this, ChooseLanguageActivity::class.java)
        intent.putExtra("showLanguageLevel", false)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun openCultureActivity() {
        startActivity(Intent(this, Activity_Culture::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun openKnowledgeDash() {
        startActivity(Intent(this, Activity_Knowledge_Dash::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * A source language of exactly "french" opens Activity_Parameters; every other value opens
     * Activity_Parameters_Int.
     */
    private fun openParameters() {
        if (languageSystem.sourceLanguage == "french") {
            startActivity(Intent(this, Activity_Parameters::class.java))
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } else {
            startActivity(Intent(this, Activity_Parameters_Int::class.java))
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    /**
     * Passes the units done so far and the shown level, then finishes this screen.
     */
    private fun openAudioLoop() {
        val intent = Intent(this, Activity_Audio_Loop::class.java)
        intent.putExtra("last_unit_done_index_in_level", userUnitsCount)
        intent.putExtra("level_index", level.levelIndex)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun openPremiumActivity() {
        startActivity(Intent(this, Activity_Premium_4::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun openRevision() {
        val intent = Intent(this, Activity_Revision::class.java)
        intent.putExtra("levelIndex", level.levelIndex)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Logs the teacher click with a course key "<sourceLanguage>_<courseName>" before opening the
     * teacher screen.
     */
    private fun openTeachers() {
        val courseKey = languageSystem.sourceLanguage + "_" + languageSystem.courseName
        AnalyticsLogger2(this).logClickTeacher(languageSystem.sourceLanguage, languageSystem.courseName, courseKey)
        startActivity(Intent(this, Activity_Teachers::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun openVideoDash() {
        startActivity(Intent(this, Activity_Video_Dash::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * On a certification position hides the city, level label, map and culture button and shows
     * the certification next button; otherwise shows the city and a type label, with business
     * showing the language label in place of the city.
     */
    private fun updateLevelViews() {
        if (isCertifUser) {
            findViewById<TextView>(R.id.tv_dash_city).visibility = View.GONE
            findViewById<TextView>(R.id.twLevel).visibility = View.GONE
            findViewById<ImageView>(R.id.imgLevelMap).visibility = View.GONE
            findViewById<Button>(R.id.btn_culture).visibility = View.GONE
            findViewById<Button>(R.id.btn_next_level_prog).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_dash_city).visibility = View.VISIBLE
            findViewById<TextView>(R.id.twLevel).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgLevelMap).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_culture).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_next_level_prog).visibility = View.GONE
            // updates city and level titles
            findViewById<TextView>(R.id.tv_dash_city).text = level.city
            if (levelType=="beginner") {
                findViewById<TextView>(R.id.twLevel).text = getString(R.string.word_lvl_beginner).capitalize(Locale.ROOT)
            } else if (levelType == "intermediate") {
                findViewById<TextView>(R.id.twLevel).text = getString(R.string.word_lvl_intermediate).capitalize(Locale.ROOT)
            } else if (levelType == "advanced") {
                findViewById<TextView>(R.id.twLevel).text = getString(R.string.word_lvl_advanced).capitalize(Locale.ROOT)
            } else if (levelType == "business") {
                findViewById<TextView>(R.id.tv_dash_city).text = languageSystem.label.capitalize(Locale.ROOT)
                findViewById<TextView>(R.id.twLevel).text = getString(R.string.word_lvl_business).capitalize(Locale.ROOT)
            }
        }
        // Runs after both branches, so the level map ends up hidden even where the branch above
        // made it visible.
        findViewById<ImageView>(R.id.imgLevelMap).visibility = View.GONE
    }

    /**
     * Units in one level per type, the same numbers as the unlock thresholds; an unknown type
     * counts as 12.
     */
    private fun getUnitsPerLevel(): Int {
        return when (levelType) {
            "beginner" -> 12
            "intermediate" -> 6
            "advanced" -> 8
            "business" -> 6
            else -> 12
        }
    }

    /**
     * Highest level index recorded as downloaded for this source language and course; the start
     * button treats a value of 0 or less as nothing downloaded yet.
     */
    private fun getDownloadedLevelIndex(): Int {
        val downloadedLvlRepo = DownloadedLevelRepository(this)
        val courseDownloadedMaxLevel = downloadedLvlRepo.getHighestDownloadedLevelIndex(languageSystem.sourceLanguage, languageSystem.courseName)
        return courseDownloadedMaxLevel
    }

    /**
     * Congratulation popup offering the next level; OK follows the same recap, downloaded or
     * download choice as the main button, and CLOSE empties and hides the container.
     */
    private fun showLevelEndPopup() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popupView = layoutInflater.inflate(R.layout.popup_end_level, popupLayout, false)
        // let's update titles
        val titleView = popupView.findViewById<TextView>(R.id.tvDialogTitle)
        titleView.text = getString(R.string.word_congrats)
        val subtitle = popupView.findViewById<TextView>(R.id.tv_subtitle)
        subtitle.text = getString(R.string.popup_new_lvl_subtitle)
        val desc1 = popupView.findViewById<TextView>(R.id.tv_desc_1)
        desc1.text = getString(R.string.popup_new_lvl_desc1)
        val desc2 = popupView.findViewById<TextView>(R.id.tv_desc_2)
        desc2.text = getString(R.string.popup_new_lvl_desc2)
        // let's take care of the buttons
        val okButton = popupView.findViewById<Button>(R.id.btn_ok_dialog)
        okButton.text = getString(R.string.word_next_level).uppercase(Locale.ROOT)
        val cancelButton = popupView.findViewById<Button>(R.id.btn_cancel_dialog)
        cancelButton.visibility = View.VISIBLE
        cancelButton.text = getString(R.string.word_close).uppercase(Locale.ROOT)
        okButton.setOnClickListener {
            okButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            if (isRecapLevel) {
                // this is a recap level  - let's go directly
                proceedToNextLevel()
            } else if (isNextLevelDownloaded()) {
                // level is already downloaded
                proceedToNextLevel()
            } else {
                // level is not downloaded yet
                downloadNextLevel()
            }
        }
        cancelButton.setOnClickListener {
            cancelButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            popupLayout.removeAllViews()
            popupLayout.visibility = View.GONE
        }
        popupLayout.addView(popupView)
        popupLayout.visibility = View.VISIBLE
    }

    /**
     * Moves the user back by re-encoding curLevelIndex: certification 6000 returns to level 6,
     * review level 7 goes to (7 - 1) * 1000 = 6000, and plain level 5 goes to 4. Then it reloads
     * the level exactly as proceedToNextLevel does.
     */
    private fun goToPreviousLevel() {
        settings.clearCaches()
        if (isCertifUser) { user.curLevelIndex /= 1000 } // we are at a certif level - just put latest level index
        else if (isReviewLevel) { user.curLevelIndex = (user.curLevelIndex - 1) * 1000 } // we are at a review level - just put latest certif level index
        else { user.curLevelIndex -= 1 } // typical case : we are at a standard (non certif) level - we just go to previous level
        settings.userRecord = user
        level = LevelRepository(this).getCurrentLevel()
        loadLevelData()
        updateLevelFlags()
        refreshMainView()
    }

    /**
     * Shows lockedLayout and hides the other three; the local names are crossed relative to the
     * ids, so go by the ids. It plays the prize sound and marks trialShown.
     */
    private fun showLevelLockedLayout() {
        trialShown = true
        playLotterySound()
        val mainLevelLayout = findViewById<ConstraintLayout>(R.id.lockedLayout)
        mainLevelLayout.visibility = View.VISIBLE
        val lockedLayout = findViewById<ConstraintLayout>(R.id.mainLevelLayout)
        lockedLayout.visibility = View.GONE
        val progLayout = findViewById<ConstraintLayout>(R.id.progLevelFinishedLayout)
        progLayout.visibility = View.GONE
        val endLevelLayout = findViewById<ConstraintLayout>(R.id.endLevelLayout)
        endLevelLayout.visibility = View.GONE
        bindLockedButtons()
        // lets animate new elements
        val tvEnd = findViewById<TextView>(R.id.tvPremiumBtn)
        tvEnd.visibility = View.INVISIBLE
        val imgPrize = findViewById<ImageView>(R.id.imgPrizeLocked)
        imgPrize.visibility = View.INVISIBLE
        // After 100 ms the premium label and prize image slide in with appearAnimation; they are
        // made INVISIBLE first so they do not flash before the animation starts.
        Handler().postDelayed({
            tvEnd?.startAnimation(appearAnimation)
            imgPrize?.startAnimation(appearAnimation)
            tvEnd?.visibility = View.VISIBLE
            imgPrize?.visibility = View.VISIBLE
        }, 100)
    }

    /**
     * Hides the lesson title and description, then after 100 ms animates them in and makes them
     * visible; the texts must already be set by updateLevelCompleteView.
     */
    private fun animateQuestTexts() {
        val questTitle = findViewById<TextView>(R.id.tv_prog_unit_title)
        questTitle.visibility = View.INVISIBLE
        val questLabel = findViewById<TextView>(R.id.tv_prog_unit_desc)
        questLabel.visibility = View.INVISIBLE
        Handler().postDelayed({
            questTitle?.startAnimation(appearAnimation)
            questLabel?.startAnimation(appearAnimation)
            questTitle?.visibility = View.VISIBLE
            questLabel?.visibility = View.VISIBLE
        }, 100)
    }

    /**
     * Releases any current player first, then plays the "lottery_discover" sound if LanguageHelper
     * finds it; a missing resource or a failure while creating or starting the player is skipped
     * silently.
     */
    private fun playLotterySound() {
        // Release any existing MediaPlayer
        releaseMediaPlayer()
        val audioID = LanguageHelper.findAudioResource(this, "lottery_discover")
        if (audioID != null) {
            try {
                // Create a new MediaPlayer instance with the new audio
                mediaPlayer = MediaPlayer.create(this, audioID)
                mediaPlayer?.start()
            } catch (e: Exception) {
                // Handle the exception if the file cannot be played
            }
        }
    }

    /**
     * Same pattern as playLotterySound for the "success_level" sound, called when the progress
     * animation runs with settings.isBusy set.
     */
    private fun playSuccessSound() {
        // Release any existing MediaPlayer
        releaseMediaPlayer()
        val audioID = LanguageHelper.findAudioResource(this, "success_level")
        if (audioID != null) {
            try {
                // Create a new MediaPlayer instance with the new audio
                mediaPlayer = MediaPlayer.create(this, audioID)
                mediaPlayer?.start()
            } catch (e: Exception) {
                // Handle the exception if the file cannot be played
            }
        }
    }

    /**
     * Stops, resets and releases the player and drops the reference, so a later play call creates
     * a fresh one; a null player is left alone.
     */
    fun releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release() // Release the resources held by MediaPlayer
            mediaPlayer = null // Clear the reference
        }
    }

    /**
     * Releases the player before the activity goes away so no sound keeps playing afterwards.
     */
    override fun onDestroy() {
        releaseMediaPlayer()
        super.onDestroy()
    }

    /**
     * First step of the premium chain trial, prizes, prizes 3, premium screen. The sound and
     * fade-in play only when trialShown is false, that is when not reached from the locked layout;
     * trialShown is reset at the end so only that one popup skips them.
     */
    private fun showPremiumTrialPopup() {
        if (!trialShown) { playLotterySound() }
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popupView = layoutInflater.inflate(R.layout.popup_premium_trial, popupLayout, false)
        val okButton = popupView.findViewById<Button>(R.id.btnOkPremiumDialog)
        okButton.setOnClickListener {
            okButton.startAnimation(clickAnimation)
            showPremiumPrizesPopup()
        }
        val cancelButton = popupView.findViewById<Button>(R.id.btnCancelPremiumDialog)
        cancelButton.setOnClickListener {
            hidePopupSilently()
        }
        // The container is not cleared here, so each premium step is stacked on top of the
        // previous one; every cancel button empties all of them at once.
        popupLayout.addView(popupView)
        popupLayout.visibility = View.VISIBLE
        if (!trialShown) {
            val fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
            // Start the animation
            popupLayout.startAnimation(fadeOutAnimation)
        }
        trialShown = false
    }

    /**
     * Second premium step; OK goes to the third popup and cancel clears the whole container.
     */
    private fun showPremiumPrizesPopup() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popupView = layoutInflater.inflate(R.layout.popup_premium_prizes_2, popupLayout, false)
        val okButton = popupView.findViewById<Button>(R.id.btnOkPrizesDialog)
        okButton.setOnClickListener {
            okButton.startAnimation(clickAnimation)
            showPremiumPrizes3Popup()
        }
        val cancelButton = popupView.findViewById<Button>(R.id.btnCancelPrizesDialog)
        cancelButton.setOnClickListener {
            hidePopupSilently()
        }
        popupLayout.addView(popupView)
        popupLayout.visibility = View.VISIBLE
    }

    /**
     * Last premium step; OK opens the premium screen while this popup stays in the container.
     */
    private fun showPremiumPrizes3Popup() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        val popupView = layoutInflater.inflate(R.layout.popup_premium_prizes_3, popupLayout, false)
        val okButton = popupView.findViewById<Button>(R.id.btnOkPrizes3Dialog)
        okButton.setOnClickListener {
            okButton.startAnimation(clickAnimation)
            openPremiumActivity()
        }
        val cancelButton = popupView.findViewById<Button>(R.id.btnCancelPrizes3Dialog)
        cancelButton.setOnClickListener {
            hidePopupSilently()
        }
        popupLayout.addView(popupView)
        popupLayout.visibility = View.VISIBLE
    }

    /**
     * Loads the blink and appear animations; appearAnimation is shared by the locked layout and
     * the lesson texts, so starting it on a second view restarts it there.
     */
    private fun loadAnimations() {
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        appearAnimation = AnimationUtils.loadAnimation(this, R.anim.appear_up)
    }

    /**
     * Reads the "isAlreadyRated" flag from a private preferences file, false when absent;
     * startLessonIfAllowed asks for a review only while it is false.
     */
    private fun isAlreadyRated(): Boolean{
        val preferences = getSharedPreferences("jalranix", MODE_PRIVATE)
        val isAlreadyRated = preferences.getBoolean("isAlreadyRated", false)
        return isAlreadyRated
    }

    /**
     * Asks Play Core for a review and launches the flow if granted. Every outcome then shows the
     * lesson card and clears popups, so the user always reaches the next lesson; the subscription
     * lock in startLessonIfAllowed does not run on this path.
     */
    private fun requestAppReview() {
        reviewRequested = true
        val manager = ReviewManagerFactory.create(applicationContext)
        val reqTask = manager.requestReviewFlow()
        reqTask.addOnCompleteListener { task ->
            DebugLog.log(this, "FOLLOW - request on complete listener ")
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val flowTask = manager.launchReviewFlow(this@Activity_Main_Minimal, task.result)
                // The complete listener fires on any outcome of the flow; it logs the rating with
                // the course and the user's level and distance counts and marks the app as rated.
                flowTask.addOnCompleteListener {
                    val logger = AnalyticsLogger2(this)
                    logger.logAppRating(true,languageSystem.courseName,user.levelCount,user.doneKms)
                    val store = PreferencesStore(this)
                    store.markRated()
                    updateLevelCompleteView()
                    hidePopupSilently()
                }
                flowTask.addOnFailureListener {
                    DebugLog.log(this, "FOLLOW - flow on failure listener")
                    updateLevelCompleteView()
                    hidePopupSilently()
                }
            } else {
                DebugLog.log(this, "FOLLOW - problem while requesting review flow")
                updateLevelCompleteView()
                hidePopupSilently()
            }
        }
    }

    /**
     * Swaps to the finished-level layout and fills the next-lesson card. Beginner titles skip
     * recap lessons: with 4 units done the counter is 4 + 1 - 4 / 3 = 4, so it reads "Lesson 4";
     * other types use units + 1.
     */
    private fun updateLevelCompleteView() {
        var titleCounter:Int = userUnitsCount
        findViewById<ConstraintLayout>(R.id.mainLevelLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.endLevelLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.lockedLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.progLevelFinishedLayout).visibility = View.VISIBLE
        if (levelType=="beginner") {
            titleCounter = userUnitsCount + 1 - userUnitsCount / 3
        } else {
            titleCounter += 1
        }
        findViewById<TextView>(R.id.tv_prog_unit_title)?.text = getLessonTitle(lessonType, titleCounter)
        findViewById<TextView>(R.id.tv_prog_unit_desc)?.text = getUnitDescription()
        bindNavigationButtons()
        // The free-lesson count shown on the premium button is fixed at 4, the same limit
        // startLessonIfAllowed applies to unitIndex.
        val unitsForPremium: Int = 4
        findViewById<Button>(R.id.btn_premium_prog).text = String.format(getString(R.string.premium_free_lessons), unitsForPremium)
        // The premium button only shows when premium is enabled and the user is not subscribed;
        // INVISIBLE keeps its space in the layout.
        if (premiumEnabled) {
            if (!user.isSubscribed) {
                findViewById<Button>(R.id.btn_premium_prog).visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.btn_premium_prog).visibility = View.INVISIBLE
            }
        } else { findViewById<Button>(R.id.btn_premium_prog).visibility = View.INVISIBLE }
        animateQuestTexts()
    }

    /**
     * Recap and audio lessons get their own description; any other type shows the lesson-count
     * text filled with LanguageHelper.getLevelScore for the type.
     */
    private fun getUnitDescription(): String {
        return when {
            lessonType == "mini_recap_written" -> getString(R.string.recap_unit_start_desc)
            lessonType == "unit_audio_choices" -> getString(R.string.audio_unit_start_desc)
            else -> {
                getString(R.string.unit_start_total_nb_lessons)
                    .format(LanguageHelper.getLevelScore(levelType))
            }
        }
    }

    /**
     * A written unit reads as the capitalised singular word for lesson followed by the counter,
     * for example "Lesson 5"; recap and audio lessons use fixed titles.
     */
    private fun getLessonTitle(lessonType: String, lessonCounter: Int): String {
        return when (lessonType) {
            "mini_recap_written" -> getString(R.string.recap_unit_start_title)
            "unit_audio_choices" -> getString(R.string.audio_unit_start_title)
            else -> {
                val lessonLabel = getString(R.string.word_lesson_singular)
                lessonLabel.capitalize(Locale.ROOT) + " " + lessonCounter
            }
        }
    }

    /**
     * Shows a waiting popup through DialogPopups with a title uppercased in the device locale and
     * two paragraphs; it stays until hidePopup or onDownloadError clears the container.
     */
    private fun showDownloadPopup() {
        val headerText = getString(R.string.pop_dl_title).uppercase(Locale.getDefault())
        val paragraph1 = getString(R.string.pop_dl_p1)
        val paragraph2 = getString(R.string.pop_dl_p2)
        val paragraphs = arrayOf(headerText, paragraph1, paragraph2)
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        DialogPopups(this, popupLayout).showWaitingPopup(paragraphs)
    }

    /**
     * Empties the container and sets it INVISIBLE, which keeps its layout space, while
     * refreshMainView hides the same container with GONE.
     */
    private fun hidePopup() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        popupLayout.removeAllViews()
        popupLayout.visibility = View.INVISIBLE
    }

    /**
     * Same effect as hidePopup; used by cancel buttons, the back key and the review flow.
     */
    private fun hidePopupSilently() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        popupLayout.removeAllViews()
        popupLayout.visibility = View.INVISIBLE
    }

    /**
     * Compares the highest downloaded index with the next level derived from the saved user.
     * Example: curLevelIndex 4 and highest downloaded 5 give true; certification 6000 needs level
     * 7 downloaded.
     */
    private fun isNextLevelDownloaded(): Boolean {
        val highestLevelIndexDownloaded = getDownloadedLevelIndex()
        val nextLevelIndex = if (isCertifUser) user.curLevelIndex/1000 + 1 else user.curLevelIndex + 1
        DebugLog.log(this, "FOLLOW - is next level already downloaded" + " - highestLevelIndexDownloaded " + highestLevelIndexDownloaded + " - nextLevelIndex " + nextLevelIndex)
        return if (highestLevelIndexDownloaded >= nextLevelIndex) { true } else { false }
    }

    /**
     * Fetches the level currently shown, used when level 1 is needed but absent;
     * isNewLevelDownload lets the asset zip alone complete it, and onLevelDownloaded then starts
     * the first lesson.
     */
    private fun requestNextLevel() {
        isNextLevelRequested = false
        isNewLevelDownload = true
        downloadLevel(level.levelIndex)
    }

    /**
     * Fetches the level after the current one and asks onLevelDownloaded to move forward once both
     * files are in.
     */
    private fun downloadNextLevel() {
        isNextLevelRequested = true
        isNewLevelDownload = false
        val nextLevelIndex = if (isCertifUser) user.curLevelIndex/1000 + 1 else level.levelIndex + 1
        downloadLevel(nextLevelIndex)
    }

    /**
     * Without a network connection it shows a toast and stops before any popup or sign-in.
     * Otherwise it stores the index in levelIndex, which the path builders read, then shows the
     * waiting popup and starts the sign-in-and-download chain.
     */
    private fun downloadLevel(newLevelIndex: Int) {
        if (!NetworkChecker.isConnected(this)) {
            val errorMessage = getString(R.string.err_new_lvl_no_internet)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            return
        }
        // Example: downloading level 2 sets "refresh", level 1 keeps "enter_new_level";
        // importContent receives this value.
        downloadPurpose = if (newLevelIndex>1) { "refresh" } else { "enter_new_level" }
        levelIndex = newLevelIndex
        DebugLog.log(this, "FOLLOW - downloading level index " + levelIndex + " - downloadPurpose " + downloadPurpose)
        showDownloadPopup()
        ensureSignedInAndDownload("level")
    }

    /**
     * Builds the asset path from stored version, source, target and type. Beginner and
     * intermediate file names carry both codes, advanced and business only the target: fr to en
     * intermediate level 3 gives content/assets/from-fr/en/int/<version>/fr_en_int_lvl3.zip.
     */
    private fun downloadAssetZip() {
        val parameterStore = ParameterStore(this)
        val version = parameterStore.getStoredVersion()
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        var pthFileName = ""
        when (levelType) {
            "beginner" -> pthFileName = "content/assets/from-" + languageSystem.sourceCode +
                    "/" + languageSystem.targetCode + "/beg/" + version
            "intermediate" -> pthFileName = "content/assets/from-" + languageSystem.sourceCode +
                    "/" + languageSystem.targetCode + "/int/" + version
            "advanced" -> pthFileName = "content/assets/from-" + languageSystem.sourceCode +
                    "/" + languageSystem.targetCode + "/adv/" + version
            "business" -> pthFileName = "content/assets/from-" + languageSystem.sourceCode +
                    "/" + languageSystem.targetCode + "/pro/" + version
        }
        var pthFileName2 = ""
        when (levelType) {
            "beginner" -> pthFileName2 = String.format("%s_%s_beg_lvl%d.zip", languageSystem.sourceCode, languageSystem.targetCode, levelIndex)
            "intermediate" -> pthFileName2 = String.format("%s_%s_int_lvl%d.zip", languageSystem.sourceCode, languageSystem.targetCode, levelIndex)
            "advanced" -> pthFileName2 = String.format("%s_adv_lvl%d.zip", languageSystem.targetCode, levelIndex)
            "business" -> pthFileName2 = String.format("%s_pro_lvl%d.zip", languageSystem.targetCode, levelIndex)
        }
        DebugLog.log(this, "FOLLOW - download asset zip path: " + pthFileName + "/" + pthFileName2)
        val assetReference = storageRef.child("$pthFileName/$pthFileName2")
        // Fetch the download URL
        assetReference.downloadUrl.addOnSuccessListener { uri ->
            assetsInserted = false
            contentInserted = false
            val assetUrl = uri.toString()
            downloadAssets(assetUrl)
            if (!isNewLevelDownload) { downloadDbContent() }
        }.addOnFailureListener { exception ->
            if (levelFinished) {
                showAllLevelsFinishedPopup()
            } else {
                // Handle any errors
                val errorStep = "download_url_assets"
                val errorDetails = "Exception message: " + exception.message + " ------ exception cause: " + exception.cause.toString()
                val errorMessage = getString(R.string.err_download_new_level)
                    .format(exception.localizedMessage)
                onDownloadError(errorMessage, errorStep, errorDetails)
            }
        }
    }

    /**
     * Fetches the level's JSON content with the separately stored assets version and imports it.
     * The beginner folder has no type segment and its file is
     * <source>_<target>_lvl<N>_content.txt; the other types add int, adv or pro to both folder and
     * file name.
     */
    private fun downloadDbContent() {
        DebugLog.log(this, "FOLLOW - before download db content")
        val parameterStore2 = ParameterStore(this)
        val assetsVersion = parameterStore2.getStoredAssetsVersion()
        val storage2 = FirebaseStorage.getInstance()
        val storageRef2 = storage2.reference
        var pthDirName2 = ""
        when (levelType) {
            "beginner" -> pthDirName2 = "content/db/from-" + languageSystem.sourceCode + "/" +
                    languageSystem.targetCode + "/" + assetsVersion
            "intermediate" -> pthDirName2 = "content/db/from-" + languageSystem.sourceCode + "/" +
                    languageSystem.targetCode + "/int/" + assetsVersion
            "advanced" -> pthDirName2 = "content/db/from-" + languageSystem.sourceCode + "/" +
                    languageSystem.targetCode + "/adv/" + assetsVersion
            "business" -> pthDirName2 = "content/db/from-" + languageSystem.sourceCode + "/" +
                    languageSystem.targetCode + "/pro/" + assetsVersion
        }
        var pthFileName2 = ""
        when (levelType) {
            "beginner" -> pthFileName2 = String.format("%s_%s_lvl%d_content.txt", languageSystem.sourceCode, languageSystem.targetCode, levelIndex)
            "intermediate" -> pthFileName2 = String.format("%s_%s_int_lvl%d_content.txt", languageSystem.sourceCode, languageSystem.targetCode, levelIndex)
            "advanced" -> pthFileName2 = String.format("%s_%s_adv_lvl%d_content.txt", languageSystem.sourceCode, languageSystem.targetCode, levelIndex)
            "business" -> pthFileName2 = String.format("%s_%s_pro_lvl%d_content.txt", languageSystem.sourceCode, languageSystem.targetCode, levelIndex)
        }
        val dbReference = storageRef2.child(pthDirName2 + "/" + pthFileName2)
        DebugLog.log(this, "FOLLOW - download content path: " + pthDirName2 + "/" + pthFileName2)
        // 128 * 1024 = 131072 bytes; getBytes fails the task when the file is larger, which leads
        // to the failure branch below.
        val maxDownloadBytes: Long = 128 * 1024
        dbReference.getBytes(maxDownloadBytes).addOnSuccessListener { bytes ->
            // Handle successful download
            DebugLog.log(this, "FOLLOW - db content downloaded successfully")
            val jsonString = String(bytes, Charsets.UTF_8)
            val jsonObject = JSONObject(jsonString)
            val contentDatabaseUpdater = ContentDatabaseUpdater(this)
            // The import happens before contentInserted is set, so onLevelDownloaded only sees a
            // level whose content is already in the database.
            contentDatabaseUpdater.importContent(jsonObject, downloadPurpose, levelType)
            contentInserted = true
            DebugLog.log(this, "FOLLOW - db content inserted successfully")
            // Only the second of the two callbacks to finish calls onLevelDownloaded; if the zip
            // is still running, downloadAssets makes the call instead.
            if (assetsInserted) { onLevelDownloaded() }
        }.addOnFailureListener { exception ->
            if (levelFinished) {
                showAllLevelsFinishedPopup()
            } else {
                val errorStep = "download_content"
                val errorDetails = "Exception message: " + exception.message + " ------ exception cause: " + exception.cause.toString()
                val errorMessage = getString(R.string.err_download_new_level)
                    .format(exception.localizedMessage)
                onDownloadError(errorMessage, errorStep, errorDetails)
            }
        }.addOnCanceledListener {
            val errorMessage = getString(R.string.err_download_new_level)
                .format("User canceled")
            onDownloadError(errorMessage, "download_content", "canceled")
        }
    }

    /**
     * Downloads and writes the level zip in the background; return code 1 means success. A failure
     * shows the no-internet message and logs the "download_assets" step.
     */
    private fun downloadAssets(assetUrl: String) {
        val downloadAssetsTask = LevelDownloadTask(this, assetUrl) { returnCode ->
            if (returnCode != 1) {
                val errorMessage = getString(R.string.err_new_lvl_no_internet)
                onDownloadError(errorMessage, "download_assets", "error while writing in internal storage")
            } else {
                assetsInserted = true
                DebugLog.log(this, "FOLLOW - asset content inserted successfully")
                // Completes the download when the content file is already imported, or at once for
                // a current-level fetch, which never downloads content.
                if (contentInserted || isNewLevelDownload) { onLevelDownloaded() }
            }
        }
        downloadAssetsTask.execute()
        DebugLog.log(this, "FOLLOW - after download assets execute")
    }

    /**
     * Records the level as downloaded with status "finished", hides the waiting popup and then
     * either moves to the next level or, on a fresh level 1 with no units done, starts the first
     * lesson.
     */
    private fun onLevelDownloaded() {
        val downloadedLevelRepository = DownloadedLevelRepository(this)
        downloadedLevelRepository.insertDownloadedLevel(languageSystem.sourceLanguage,languageSystem.courseName,levelIndex,"finished")
        hidePopup()
        if (isNextLevelRequested) { proceedToNextLevel() }
        else {
            // first level, when nothing has been done yet
            if (level.levelIndex == 1 && userUnitsCount == 0) {
                startLessonByLevel()
            }
        }

    }

    /**
     * Hides the waiting popup, shows the message as a long toast and sends the step and details to
     * Crashlytics.
     */
    private fun onDownloadError(errorMessage: String, errorStep: String, errorDetails: String) {
        hidePopup()
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        logDownloadError(errorStep, errorDetails)
    }

    /**
     * The log line is attached to the non-fatal exception recorded right after it, so the report
     * shows the step and the underlying error text under a generic "Download error".
     */
    private fun logDownloadError(errorStep: String, errorDetails: String) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log("Exception Details. - errorStep: " + errorStep + " - errorDetails: " + errorDetails)
        FirebaseCrashlytics.getInstance().recordException(RuntimeException("Download error"))
    }

    /**
     * Dispatches on the level type; an unknown type starts nothing.
     */
    private fun startLessonByLevel() {
        if (levelType == "beginner") {
            startBeginnerLesson()
        } else if (levelType == "intermediate") {
            startIntermediateLesson()
        } else if (levelType == "advanced") {
            startAdvancedLesson()
        } else if (levelType == "business") {
            startBusinessLesson()
        }
    }

    /**
     * An audio lesson reuses the current unit count instead of counting a new unit. Example:
     * advanced level 2 with 4 units and no extra gives an audio lesson at (2 - 1) * 8 + 4 = 12;
     * with 5 units it gives a written unit at 8 + 6 = 14.
     */
    private fun startAdvancedLesson() {
        lessonType = getLessonType(userUnitsCount, extraUnitsCount)
        val unitInLevel = if (lessonType == "unit_audio_choices") userUnitsCount else userUnitsCount + 1
        unitIndex = (level.levelIndex - 1) * 8 + unitInLevel
        lessonOffset = 0
        DebugLog.log(this, "FOLLOW - START ADV LESSON - chosenUnitIndex " + unitIndex + " - extraUserUnitsNb " + extraUnitsCount + " - userUnitsNb " + userUnitsCount)
        startLessonIfAllowed()
    }

    /**
     * Beginner levels hold 12 units: level 3 with 7 units done gives 7 % 3 == 1, a written unit,
     * at (3 - 1) * 12 + 8 = 32.
     */
    private fun startBeginnerLesson() {
        lessonType = getLessonType(userUnitsCount, extraUnitsCount)
        val unitInLevel = if (lessonType == "unit_audio_choices") userUnitsCount else userUnitsCount + 1
        unitIndex = (level.levelIndex - 1) * 12 + unitInLevel
        lessonOffset = 0
        DebugLog.log(this, "FOLLOW - START BEG LESSON - chosenUnitIndex " + unitIndex + " - extraUserUnitsNb " + extraUnitsCount + " - userUnitsNb " + userUnitsCount)
        startLessonIfAllowed()
    }

    /**
     * Business levels hold 6 units, so level 2 with 2 units done gives (2 - 1) * 6 + 3 = 9.
     */
    private fun startBusinessLesson() {
        lessonType = getLessonType(userUnitsCount, extraUnitsCount)
        val unitInLevel = if (lessonType == "unit_audio_choices") userUnitsCount else userUnitsCount + 1
        unitIndex = (level.levelIndex - 1) * 6 + unitInLevel
        lessonOffset = 0
        DebugLog.log(this, "FOLLOW - START BUSINESS LESSON - chosenUnitIndex " + unitIndex + " - extraUserUnitsNb " + extraUnitsCount + " - userUnitsNb " + userUnitsCount)
        startLessonIfAllowed()
    }

    /**
     * Intermediate uses the same 6-unit stride as business, so both produce the same unit indexes
     * for the same counts.
     */
    private fun startIntermediateLesson() {
        lessonType = getLessonType(userUnitsCount, extraUnitsCount)
        val unitInLevel = if (lessonType == "unit_audio_choices") userUnitsCount else userUnitsCount + 1
        unitIndex = (level.levelIndex - 1) * 6 + unitInLevel
        lessonOffset = 0
        DebugLog.log(this, "FOLLOW - START INT LESSON - chosenUnitIndex " + unitIndex + " - extraUserUnitsNb " + extraUnitsCount + " - userUnitsNb " + userUnitsCount)
        startLessonIfAllowed()
    }

    /**
     * Redraws the whole main layout from the current fields; updateLevelFlags and loadLevelData
     * must have run first. It also hides the popup container and the wait layout and reloads
     * clickAnimation.
     */
    private fun refreshMainView() {
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        popupLayout.visibility = View.GONE
        val waitLayout = findViewById<ConstraintLayout>(R.id.waitLayout)
        waitLayout.visibility = View.GONE
        clickAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        updateLevelImage()
        updateLevelViews()
        updateTabIcons()
        updateButtonsVisibility()
        setupProgressBar()
        if (user.isSubscribed && premiumEnabled) {
            val imgPremiumDash = findViewById<ImageView>(R.id.imgPremiumDash)
            imgPremiumDash.visibility = View.VISIBLE
        } else {
            val imgPremiumDash = findViewById<ImageView>(R.id.imgPremiumDash)
            imgPremiumDash.visibility = View.GONE
        }
        // Recomputes the prize status for the shown level; -1 hides the lottery button and both
        // gift images, any other value shows them.
        updateLotteryStatus()
        if (lotteryStatus == -1) {
            // user cannot participate to prize category or is doing a certification level
            findViewById<Button>(R.id.button_lottery).visibility = View.GONE
            findViewById<ImageView>(R.id.img_cadeau).visibility = View.GONE
            findViewById<ImageView>(R.id.img_prog_cadeau).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.img_cadeau).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_prog_cadeau).visibility = View.VISIBLE
            findViewById<Button>(R.id.button_lottery).visibility = View.VISIBLE
        }
        if (premiumEnabled) {
            if (!user.isSubscribed) {
                findViewById<Button>(R.id.showFreeTrialButton).visibility = View.VISIBLE
            } else { findViewById<Button>(R.id.showFreeTrialButton).visibility = View.GONE }
        } else { findViewById<Button>(R.id.showFreeTrialButton).visibility = View.GONE }
    }

    /**
     * Decides what follows a computed lesson start: an in-app review when the unit index passes
     * LanguageHelper.isMultipleOfSeven and no rating or request exists yet, otherwise the lesson
     * card. With premium enabled, an unsubscribed user asking for a unit index above 4 (for
     * example 5) gets the locked layout instead.
     */
    private fun startLessonIfAllowed() {
        if (LanguageHelper.isMultipleOfSeven(unitIndex) && !isAlreadyRated() && !reviewRequested) {
            requestAppReview()
        } else {
            if (premiumEnabled) {
                // non subscribed users are limited to the first units
                if (!user.isSubscribed && unitIndex>4) {
                    showLevelLockedLayout()
                } else {
                    updateLevelCompleteView()
                }
            } else { updateLevelCompleteView() }
        }
    }

    /**
     * Builds the menu popup; courses with several levels get the layout with an extra change-level
     * entry and its badge animation. The container is cleared before the menu is added, unlike the
     * other popups.
     */
    private fun showMenuPopup() {
        val isMultiLevel = LanguageHelper.hasMultipleLevels(languageSystem.sourceLanguage,languageSystem.courseName)
        val popupView = if (isMultiLevel) {
            layoutInflater.inflate(R.layout.popup_menu_2, findViewById<FrameLayout>(R.id.ui_popup_container), false)
        } else {
            layoutInflater.inflate(R.layout.popup_menu, findViewById<FrameLayout>(R.id.ui_popup_container), false)
        }
        DebugLog.log(this, "FOLLOW - sourcelang " + languageSystem.sourceLanguage + " - targetlang " + languageSystem.courseName + " lang has multiple levels " + isMultiLevel)
        if (isMultiLevel) {
            // Load the image using Glide
            Glide.with(applicationContext)
                .load(R.drawable.thumbnail_stairs)
                .centerCrop()
                .dontAnimate()
                .into(popupView.findViewById<ImageView>(R.id.imgFollowOnePhoto))
            popupView.findViewById<TextView>(R.id.twStartFollowTitle).text = getString(R.string.menu_change_level_title)
            popupView.findViewById<TextView>(R.id.twStartFollowSubtitle).text = getString(R.string.menu_change_level_subtitle)

            val follow1Btn = popupView.findViewById<Button>(R.id.button_show_follow_1)

            follow1Btn.setOnClickListener {
                // Load and start the animation
                val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
                popupView.findViewById<TextView>(R.id.twStartFollowTitle).startAnimation(animation)
                openChooseLanguageWithLevel()
            }
        }
        Glide.with(applicationContext)
            .load(R.drawable.thumbnail_plane)
            .centerCrop()
            .dontAnimate()
            .into(popupView.findViewById<ImageView>(R.id.imgFollowTwoPhoto))
        popupView.findViewById<TextView>(R.id.twViewOtherTitle).text = getString(R.string.menu_lang_title)
        popupView.findViewById<TextView>(R.id.twViewOtherSubtitle).text = getString(R.string.menu_lang_subtitle)
        val follow2Btn = popupView.findViewById<Button>(R.id.button_show_follow_2)
        follow2Btn.setOnClickListener {
            // Load and start the animation
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            popupView.findViewById<TextView>(R.id.twViewOtherTitle).startAnimation(animation)
            openChooseLanguage()
        }
        // Unsubscribed users with premium enabled see the premium entry; everyone else sees the
        // vocabulary entry, which closes the menu and opens the bag screen.
        if (!user.isSubscribed && premiumEnabled) {
            popupView.findViewById<TextView>(R.id.twPremiumTitle).text = getString(R.string.menu_premium_title)
            popupView.findViewById<TextView>(R.id.twPremiumSubtitle).text = getString(R.string.menu_premium_subtitle)
            Glide.with(applicationContext)
                .load(R.drawable.certif_skill_2)
                .centerCrop()
                .dontAnimate()
                .into(popupView.findViewById<ImageView>(R.id.imgPremiumPhoto))
        } else {
            Glide.with(applicationContext)
                .load(R.drawable.certif_skill_1)
                .centerCrop()
                .dontAnimate()
                .into(popupView.findViewById<ImageView>(R.id.imgPremiumPhoto))
            popupView.findViewById<TextView>(R.id.twPremiumTitle).text = getString(R.string.menu_voc_title)
            popupView.findViewById<TextView>(R.id.twPremiumSubtitle).text = getString(R.string.menu_voc_subtitle)
        }
        val openPremiumBtn = popupView.findViewById<Button>(R.id.button_open_premium)
        openPremiumBtn.visibility = View.VISIBLE
        popupView.findViewById<FrameLayout>(R.id.flPremiumDisabled).visibility = View.GONE
        popupView.findViewById<ImageView>(R.id.imgPremiumLocked).visibility = View.GONE
        openPremiumBtn.setOnClickListener {
            // Load and start the animation
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            popupView.findViewById<TextView>(R.id.twPremiumTitle).startAnimation(animation)
            // For the premium case the trial popup is added on top of the menu, so cancelling it
            // clears both.
            if (!user.isSubscribed && premiumEnabled) { showPremiumTrialPopup() }
            else {
                findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
                findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
                openBag()
            }
        }
        Glide.with(applicationContext)
            .load(R.drawable.certif_skill_3)
            .centerCrop()
            .dontAnimate()
            .into(popupView.findViewById<ImageView>(R.id.imgFollowThreePhoto))
        popupView.findViewById<TextView>(R.id.twViewParametersTitle).text = getString(R.string.menu_param_title)
        popupView.findViewById<TextView>(R.id.twViewParametersSubtitle).text = getString(R.string.menu_param_subtitle)
        val parametersBtn = popupView.findViewById<Button>(R.id.button_show_parmeters)
        parametersBtn.setOnClickListener {
            // Load and start the animation
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            popupView.findViewById<TextView>(R.id.twViewParametersTitle).startAnimation(animation)
            openParameters()
        }
        // Cancel button
        val cancelButton = popupView.findViewById<Button>(R.id.btnCancel)
        cancelButton.setOnClickListener {
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }
        // Add the inflated view to the FrameLayout
        val popupLayout = findViewById<FrameLayout>(R.id.ui_popup_container)
        popupLayout.removeAllViews()
        popupLayout.addView(popupView)
        // The badge is made invisible, animated in and then made visible, so it appears with the
        // slide instead of snapping in.
        val appearAnimation1 = AnimationUtils.loadAnimation(this, R.anim.appear_up_badge)
        popupView.findViewById<ConstraintLayout>(R.id.lyPremiumBadge).visibility = View.INVISIBLE
        popupView.findViewById<ConstraintLayout>(R.id.lyPremiumBadge)?.startAnimation(appearAnimation1)
        popupView.findViewById<ConstraintLayout>(R.id.lyPremiumBadge)?.visibility = View.VISIBLE
        if (isMultiLevel) {
            popupView.findViewById<ConstraintLayout>(R.id.lyFollowOneBadge)?.visibility = View.INVISIBLE
            popupView.findViewById<ConstraintLayout>(R.id.lyFollowOneBadge)?.startAnimation(appearAnimation1)
            popupView.findViewById<ConstraintLayout>(R.id.lyFollowOneBadge)?.visibility = View.VISIBLE
        }
        // Make the popup view visible
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }

    /**
     * Sets icons, visibility and hint badges of the lesson and loop tabs. Tabs stay hidden until
     * the first unit is done, certification positions hide both tabs, and each tab label and frame
     * copy their badge's visibility, so the label only shows while the badge does.
     */
    private fun updateTabIcons() {
        // lesson button
        findViewById<ImageView>(R.id.img_lesson).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_book_white))
        findViewById<ImageView>(R.id.img_lesson).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_lesson).visibility = View.VISIBLE
        if (levelType=="beginner") {
            if (level.levelIndex == 1 && userUnitsCount < 1) {
                findViewById<ImageView>(R.id.img_lesson).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_lesson).visibility = View.INVISIBLE
            }
            findViewById<ImageView>(R.id.img_lesson_notification).visibility = View.INVISIBLE
            // Beginner shows the lesson badge on level 1 after 3 to 6 units, other types after 2
            // to 6, and any later level right after its first unit, only while settings.isEnabled
            // is false.
            if ((level.levelIndex == 1 && userUnitsCount in 3..6) || (level.levelIndex > 1 && userUnitsCount == 1)) {
                if (!settings.isEnabled) { findViewById<ImageView>(R.id.img_lesson_notification).visibility = View.VISIBLE }
            }
        } else {
            if (level.levelIndex == 1 && userUnitsCount < 1) {
                findViewById<ImageView>(R.id.img_lesson).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_lesson).visibility = View.INVISIBLE
            }
            findViewById<ImageView>(R.id.img_lesson_notification).visibility = View.INVISIBLE
            if ((level.levelIndex == 1 && userUnitsCount in 2..6) || (level.levelIndex > 1 && userUnitsCount == 1)) {
                if (!settings.isEnabled) { findViewById<ImageView>(R.id.img_lesson_notification).visibility = View.VISIBLE }
            }
        }
        if (isCertifUser) {
            findViewById<ImageView>(R.id.img_lesson)?.visibility = View.INVISIBLE
            findViewById<Button>(R.id.btn_lesson)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.img_lesson_notification).visibility = View.INVISIBLE
        }
        findViewById<TextView>(R.id.tw_lesson2).visibility = findViewById<ImageView>(R.id.img_lesson_notification).visibility
        findViewById<FrameLayout>(R.id.fl_lesson2).visibility = findViewById<ImageView>(R.id.img_lesson_notification).visibility
        findViewById<TextView>(R.id.tw_lesson2)?.text = getString(R.string.menu_nav_lessons)
        // unit loop button
        if (levelType=="beginner") {
            findViewById<ImageView>(R.id.img_loop).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_headphone_white))
            findViewById<TextView>(R.id.tw_loop2)?.text = getString(R.string.unit_loop_label)
            findViewById<ImageView>(R.id.img_loop).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_loop).visibility = View.VISIBLE
            if (userUnitsCount < 1) {
                findViewById<ImageView>(R.id.img_loop).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_loop).visibility = View.INVISIBLE
            }
            findViewById<ImageView>(R.id.img_loop_notification).visibility = View.INVISIBLE
            // For beginner the loop badge shows after the first unit whenever settings.isTest is
            // false, on every level.
            if (userUnitsCount>=1 && !settings.isTest) { findViewById<ImageView>(R.id.img_loop_notification).visibility = View.VISIBLE }
        } else if (levelType=="intermediate") {
            findViewById<ImageView>(R.id.img_loop).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_cards_white))
            findViewById<TextView>(R.id.tw_loop2)?.text = getString(R.string.word_knowledge_card_plural)
            findViewById<ImageView>(R.id.img_loop).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_loop).visibility = View.VISIBLE
            if (level.levelIndex == 1 && userUnitsCount < 1) {
                findViewById<ImageView>(R.id.img_loop).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_loop).visibility = View.INVISIBLE
            }
            findViewById<ImageView>(R.id.img_loop_notification).visibility = View.INVISIBLE
            // Intermediate and advanced show the loop badge only on level 1 after 2 to 6 units,
            // gated by settings.isLoaded and settings.isReady respectively; business never shows
            // it.
            if (level.levelIndex == 1 && userUnitsCount in 2..6) {
                if (!settings.isLoaded) { findViewById<ImageView>(R.id.img_loop_notification).visibility = View.VISIBLE }
            }
        } else if (levelType=="advanced") {
            findViewById<ImageView>(R.id.img_loop).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_video_white))
            findViewById<TextView>(R.id.tw_loop2)?.text = getString(R.string.title_video_cards_dash)
            findViewById<ImageView>(R.id.img_loop).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_loop).visibility = View.VISIBLE
            if (level.levelIndex == 1 && userUnitsCount < 1) {
                findViewById<ImageView>(R.id.img_loop).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_loop).visibility = View.INVISIBLE
            }
            findViewById<ImageView>(R.id.img_loop_notification).visibility = View.INVISIBLE
            if (level.levelIndex == 1 && userUnitsCount in 2..6) {
                if (!settings.isReady) { findViewById<ImageView>(R.id.img_loop_notification).visibility = View.VISIBLE }
            }
        } else if (levelType=="business") {
            findViewById<ImageView>(R.id.img_loop).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_headphone_white))
            findViewById<TextView>(R.id.tw_loop2)?.text = getString(R.string.unit_loop_label)
            findViewById<ImageView>(R.id.img_loop).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_loop).visibility = View.VISIBLE
            if (userUnitsCount < 1) {
                findViewById<ImageView>(R.id.img_loop).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_loop).visibility = View.INVISIBLE
            }
            findViewById<ImageView>(R.id.img_loop_notification).visibility = View.INVISIBLE
        }
        if (isCertifUser) {
            findViewById<ImageView>(R.id.img_loop)?.visibility = View.INVISIBLE
            findViewById<Button>(R.id.btn_loop)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.img_loop_notification).visibility = View.INVISIBLE
        }
        findViewById<TextView>(R.id.tw_loop2).visibility = findViewById<ImageView>(R.id.img_loop_notification).visibility
        findViewById<FrameLayout>(R.id.fl_loop2).visibility = findViewById<ImageView>(R.id.img_loop_notification).visibility
        if (levelType=="beginner") {
            findViewById<ImageView>(R.id.img_speaking).visibility = View.INVISIBLE
            // The speaking hint appears only for beginner level 1 after 1 to 6 units and while
            // settings.isDirty is false.
            if (level.levelIndex==1 && userUnitsCount in 1..6) {
                if (!settings.isDirty) { findViewById<ImageView>(R.id.img_speaking).visibility = View.VISIBLE}
            }
        } else { findViewById<ImageView>(R.id.img_speaking).visibility = View.INVISIBLE }
    }

    /**
     * Sets the start button, level title, next and previous arrows and the lesson-count label. On
     * an unlocked plain level the start button stays as a next-level button only while the next
     * level is not yet downloaded and this is not the last level; example: shown level 4 with
     * level 5 downloaded hides it, leaving the next arrow.
     */
    private fun updateButtonsVisibility() {
        if (unitsUnlocked && !isCertifUser) {
            // level is finished and is not a certification level
            if (getDownloadedLevelIndex() <= level.levelIndex && !levelFinished) {
                // next level is not downloaded yet
                findViewById<Button>(R.id.start_button).visibility = View.VISIBLE
                findViewById<TextView>(R.id.start_button_label).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.img_start).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.dash_animation).visibility = View.VISIBLE
                findViewById<TextView>(R.id.start_button_label).text = getString(R.string.word_next_level)
            } else {
                findViewById<TextView>(R.id.start_button_label).visibility = View.GONE
                findViewById<ImageView>(R.id.img_start).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.dash_animation).visibility = View.INVISIBLE
                findViewById<Button>(R.id.start_button).visibility = View.GONE
            }
        } else {
            findViewById<Button>(R.id.start_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.start_button_label).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_start).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.dash_animation).visibility = View.VISIBLE
            findViewById<TextView>(R.id.start_button_label).text = getString(R.string.learn_start_btn_no_exc)
        }
        // let's take care of title
        if (isCertifUser) {
            // A certification position shows its certification number, other positions the plain
            // level number.
            findViewById<TextView>(R.id.tv_unit_section_counter_title).text = getString(R.string.certif_level_title_p1) + " " + certifLevelUnits
        } else {
            findViewById<TextView>(R.id.tv_unit_section_counter_title).text = getString(R.string.word_level_singular) + " " + level.levelIndex
        }
        if (isCertifUser) {
            findViewById<ImageView>(R.id.imgNextLevelButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_next_level_prog_main).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgPrevLevelButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_prev_level_prog_main).visibility = View.VISIBLE
        } else if (levelFinished) {
            findViewById<ImageView>(R.id.imgNextLevelButton).visibility = View.INVISIBLE
            findViewById<Button>(R.id.btn_next_level_prog_main).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.imgNextLevelButton).visibility = if (unitsUnlocked) View.VISIBLE else View.INVISIBLE
            findViewById<Button>(R.id.btn_next_level_prog_main).visibility = if (unitsUnlocked) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.imgPrevLevelButton).visibility = if (level.levelIndex > 1) View.VISIBLE else View.INVISIBLE
            findViewById<Button>(R.id.btn_prev_level_prog_main).visibility = if (level.levelIndex > 1) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.tv_unit_section_counter_prog_label).visibility = View.VISIBLE
        if (isCertifUser) {
            findViewById<TextView>(R.id.tv_unit_section_counter_prog_label).text = getString(R.string.word_optional)
            findViewById<TextView>(R.id.tv_home_quest_prog_value).visibility = View.INVISIBLE
        } else {
            // Plain levels show the course lesson count from LanguageHelper and the percentage
            // text; certification positions show the optional label and hide the percentage.
            findViewById<TextView>(R.id.tv_unit_section_counter_prog_label).text = getString(R.string.unit_start_total_nb_lessons).format(LanguageHelper.getLessonCount(languageSystem.sourceLanguage,languageSystem.courseName))
            findViewById<TextView>(R.id.tv_home_quest_prog_value).visibility = View.VISIBLE
        }
    }

    /**
     * The bar runs from 0 to 1000 for finer steps than a percentage; certification positions count
     * certification units, other positions count the level's units.
     */
    private fun setupProgressBar() {
        val progressHorizontal = findViewById<ProgressBar>(R.id.pb_home_quest_prog)
        progressHorizontal.max = 1000
        progressHorizontal.progress = 0
        if (isCertifUser) {
            updateProgressBar()
        } else {
            findViewById<TextView>(R.id.tv_home_quest_prog_value).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.pb_home_quest_prog).visibility = View.VISIBLE
            animateProgress()
        }

    }

    /**
     * Fills the bar by units done over the level's units plus two extra lessons. Example:
     * intermediate has 6 + 2 = 8; with 3 units and 1 extra the target is 1000 - (8 - 3 - 1) / 8 *
     * 1000 = 500, shown as 50%.
     */
    private fun animateProgress() {
        // units of the level plus two extra lessons
        val unitsCount = getUnitsPerLevel() + 2
        val unitFraction:Float = unitsCount.toFloat()
        if (progress == 1000F) {progress = 0F}
        targetProgress = 1000F - (unitFraction - userUnitsCount- extraUnitsCount)/unitFraction*1000
        val progressBarAnimation = ProgressBarAnimation(findViewById<ProgressBar>(R.id.pb_home_quest_prog), progress, targetProgress, "lesson")
        progressBarAnimation.duration = 1000
        findViewById<ProgressBar>(R.id.pb_home_quest_prog).startAnimation(progressBarAnimation)
        // The target is kept as the start point of the next animation, so a later refresh grows
        // the bar from here instead of from zero.
        progress = targetProgress

        val valueUpdated:Int = (progress/10).toInt()
        // Right after a lesson settings.isBusy is still set, so the text counts up from one step
        // below, 100 / getUnitsForLevel(levelType) percent in integer division, clamped at 0, over
        // 1500 ms, and the success sound plays.
        if (settings.isBusy) {
            playSuccessSound()
            // status update inside level - let's animate to show progression
            var valueBefore:Int = valueUpdated - 100/LanguageHelper.getUnitsForLevel(levelType)
            if (valueBefore<0) { valueBefore = 0 }
            val animator = ValueAnimator.ofInt(valueBefore, valueUpdated)
            animator.duration = 1500 // Animation duration in milliseconds
            animator.addUpdateListener { animation ->
                val animatedValue = animation.animatedValue.toString() + "%"
                findViewById<TextView>(R.id.tv_home_quest_prog_value).text = animatedValue
            }
            // Start the animation
            animator.start()
        } else { findViewById<TextView>(R.id.tv_home_quest_prog_value).text = valueUpdated.toString() + "%" }
    }

    /**
     * Certification progress counts units across the ranges returned for certifLevelUnits against
     * 6, or against 9 when LanguageHelper.isSupportedPair holds, folding the second range into the
     * first. Example: counts 2, 1 and 3 give (2 + 1 + 3) * 1000 / 9 ≈ 667 for a supported pair,
     * and (2 + 1) * 1000 / 6 = 500 otherwise.
     */
    private fun updateProgressBar() {
        if (progress == 1000F) {progress = 0F}
        val isComboUnlocked = LanguageHelper.isSupportedPair(languageSystem.sourceLanguage,languageSystem.courseName)
        val numbers = UserUnitRepository(this).getUnitCountsInRanges(certifLevelUnits)
        var total = 6
        var countLessons4: Int = numbers[0]
        var countLessons6: Int = numbers[1]
        if (isComboUnlocked) {
            countLessons4 = countLessons4 + numbers[1]
            countLessons6 = numbers[2]
            total = 9
        }
        targetProgress = (countLessons4+countLessons6).toFloat()*1000/total
        val progressBarAnimation = ProgressBarAnimation(findViewById<ProgressBar>(R.id.pb_home_quest_prog), progress, targetProgress, "lesson")
        progressBarAnimation.duration = 1000
        findViewById<ProgressBar>(R.id.pb_home_quest_prog).startAnimation(progressBarAnimation)
        progress = targetProgress
    }
}
