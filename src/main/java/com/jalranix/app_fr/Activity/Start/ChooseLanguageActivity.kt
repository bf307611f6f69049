/*
 * Lets the user pick a target language and, where a language has more than one level, a level,
 * then records the choice and routes onward. onCreate loads the languages for the app language
 * and, for logged-in users, turns their unit counts into progress percentages that both list
 * adapters display. A tap goes through resolveSingleLevel, which either opens the level popup or
 * goes straight to proceedAfterSelection. Logged-in users go through followLanguageChange, which
 * rewrites the account, the stored language and the level record only when the course actually
 * changes. Other users get a new or updated user record plus a first-level course record, and both
 * paths finish in openNextScreen.
 */
package com.jalranix.app_fr.Activity.Start

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChooseLanguageAdapter
import app.billing.ViewIds.RV_CHOOSE_LANG_LIST
import app.billing.ViewIds.RV_CHOOSE_LANG_LEVEL
import app.billing.ViewIds.R_FRAME_LESSON_DONE
import app.model.Language
import app.progress.ActivityNavigator
import app.progress.AnalyticsLogger2
import app.progress.DebugLog
import app.progress.DownloadedLevelRepository
import app.progress.LanguageHelper
import app.progress.LanguageRepository
import app.progress.LevelRepository
import app.progress.UserLanguageManager
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalranix.app_fr.R
import base.BaseActivity

class ChooseLanguageActivity : BaseActivity() {
    private lateinit var languageSystems: ArrayList<Language>
    private lateinit var adapter: ChooseLanguageAdapter
    /**
     * Holds the chosen course name. After a level is picked in the popup it carries a suffix such
     * as "_int", while selectedLevel keeps the plain level word.
     */
    private var selectedLanguage = ""
    private var selectedLevel = ""
    private var isLoggedIn: Boolean = false
    /**
     * Keyed by course name without its level suffix. computeLanguageProgress first fills it with
     * unit counts and then overwrites those counts in place with percentages; the same instance is
     * handed to both adapters.
     */
    private lateinit var unitsByLanguage: HashMap<String, Int>
    /**
     * Same two-step use as unitsByLanguage, but keyed by the full course code including any level
     * suffix.
     */
    private lateinit var unitsByLanguageWithLevel: HashMap<String, Int>
    private lateinit var currentTargetLangUnits: HashMap<String, Int>
    /**
     * Read from the "showLanguageLevel" extra. When true, the level choice for the current course
     * opens at once, and closing the popup leaves the screen instead of returning to the list.
     */
    private var showLevelPopup: Boolean = false
    private var hasClickedLevel = false
    /**
     * Stays 0 in this class and is passed to createUser as the starting unit count.
     */
    private var initialUnits = 0
    private var userCount = 0

    /**
     * Creating the maps up front lets logged-out users, who skip computeLanguageProgress, still
     * give the adapter empty maps.
     */
    init {
        unitsByLanguage = HashMap()
        unitsByLanguageWithLevel = HashMap()
        currentTargetLangUnits = HashMap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_choose_language)
        showLevelPopup = intent.getBooleanExtra("showLanguageLevel", false)
        isLoggedIn = getSettings(this).currentUser != null
        languageSystems = LanguageRepository(this).getLanguages(getSettings(this).appLanguage)

        // Returning here means the adapter is never built; handleEmptyLanguageList sends the user
        // back to the start screen.
        if (languageSystems.size == 0) {
            handleEmptyLanguageList()
            return
        }

        if (isLoggedIn) {
            currentTargetLangUnits = UserUnitRepository(this).getUnitsNbPerLang()
            computeLanguageProgress()
        }

        setupRecyclerView()

        // The suffix is stripped so that resolveSingleLevel looks up the levels of the base
        // language.
        if (showLevelPopup) {
            val currentLanguage = getSettings(this).currentLanguage
            selectedLanguage = LanguageHelper.stripLevelSuffix(currentLanguage.courseName)
            resolveSingleLevel()
        }
    }

    /**
     * Result is level points × lesson count; for example, 10 points and 30 lessons give 300.
     */
    private fun getTotalUnitsForLanguage(languageWithLevel: String): Int {
        val sourceLang = getSettings(this).appLanguage
        val level = LanguageHelper.getLevelFromCode(languageWithLevel)
        val levelPoints = LanguageHelper.getLevelPoints(level)
        val lessonCount = LanguageHelper.getLessonCount(sourceLang, languageWithLevel)
        return levelPoints * lessonCount
    }

    /**
     * Sums the same product over every available level of the base language. The total is the
     * denominator for the all-levels percentage.
     */
    private fun getTotalUnitsAllLevels(rawLanguage: String): Int {
        val sourceLang = getSettings(this).appLanguage
        val levels = LanguageHelper.getAvailableLevels(sourceLang, rawLanguage)
        var total = 0
        for (level in levels) {
            total += LanguageHelper.getLevelPoints(level) * LanguageHelper.getLessonCount(sourceLang, LanguageHelper.appendLevelSuffix(rawLanguage, level))
        }
        return total
    }

    /**
     * With more than one level the popup opens. With exactly one, that level is used (any value
     * other than advanced, intermediate or business becomes "beginner") and selectedLanguage keeps
     * no suffix.
     */
    private fun resolveSingleLevel() {
        val levels = LanguageHelper.getAvailableLevels(getSettings(this).appLanguage, selectedLanguage)

        if (levels.size > 1) {
            showLevelPopup(levels)
        } else {
            selectedLevel = when (levels[0]) {
                "advanced" -> "advanced"
                "intermediate" -> "intermediate"
                "business" -> "business"
                else -> "beginner"
            }
            proceedAfterSelection()
        }
    }

    /**
     * Logged-out users see the premium screen only when isSourceAllowed accepts the app language;
     * everyone else goes to the home screen.
     */
    private fun openNextScreen() {
        if (isLoggedIn) {
            ActivityNavigator(this).openHomeScreen()
        } else {
            if (LanguageHelper.isSourceAllowed(getSettings(this).appLanguage)) {
                ActivityNavigator(this).openPremium()
            } else {
                ActivityNavigator(this).openHomeScreen()
            }
        }
    }

    /**
     * Logs the context and records the error to Crashlytics, resets the session and returns to the
     * start screen so the user can begin again.
     */
    private fun handleEmptyLanguageList() {
        FirebaseCrashlytics.getInstance().log("Exception Details. - glAppLanguage: " + getSettings(this).appLanguage + " - isUserLoggedIn: " + isLoggedIn + " " + "")
        FirebaseCrashlytics.getInstance().recordException(RuntimeException("Language list has a size of 0 in ChooseLanguageActivity"))
        getSettings(this).resetSession()
        startActivity(Intent(this, StartActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun proceedAfterSelection() {
        DebugLog.log(this, "follow - proceed after selection - is user logged in ${isLoggedIn}")

        if (isLoggedIn) {
            followLanguageChange()
        } else {
            followWithUserRecord()
        }
    }

    /**
     * When the chosen course equals the current one nothing is written and the user is simply sent
     * on. Otherwise the account, the user row and the stored language are updated and committed
     * before setupLevelProgress, which reads the new course and stores its level index on the
     * account.
     */
    private fun followLanguageChange() {
        val currentLanguage = getSettings(this).currentLanguage
        val userAccount = getSettings(this).userAccount
        val targetBefore = currentLanguage.courseName
        val targetAfter = selectedLanguage

        if (targetBefore != targetAfter) {
            AnalyticsLogger2(this).logChangeLanguage(currentLanguage.sourceLanguage, targetBefore, targetAfter, selectedLevel, userAccount)

            DebugLog.log(this, "FOLLOW - send change lang analytics: source lang ${currentLanguage.sourceLanguage} - targetLangBefore $targetBefore - targetlangAfter $targetAfter")

            userAccount.curTargetLanguage = targetAfter
            userAccount.curTargetLanguageExp = selectedLevel
            getSettings(this).saveUserAccount(userAccount)
            UserRepository(applicationContext).updateTargetLanguage(targetAfter, selectedLevel)

            val newLanguage = LanguageRepository(this).getLanguage(currentLanguage.sourceLanguage, targetAfter)
            getSettings(this).saveLanguage(newLanguage)

            DebugLog.log(this, "FOLLOW - target language after change: $targetAfter - before change: $targetBefore - source language: ${currentLanguage.sourceLanguage}")
            DebugLog.log(this, "FOLLOW - new language system: ${newLanguage.sourceLanguage} - ${newLanguage.courseName}")

            getSettings(this).commitChanges()
            setupLevelProgress(currentLanguage.sourceLanguage, targetAfter)
        }

        openNextScreen()
    }

    /**
     * Both branches log the pick and save a first-level course record. With no users, a new user
     * is built from the app language and the selection; otherwise the first stored user gets the
     * new target and level.
     */
    private fun followWithUserRecord() {
        val list = UserRepository(this).getAllUsers()
        userCount = list.size
        DebugLog.log(this, "FOLLOW - number of users in DB: $userCount")

        if (userCount == 0) {
            AnalyticsLogger2(this).logFirstLanguagePick(selectedLanguage)

            UserLanguageManager(this).createUser(
                userCount,
                getSettings(this).appLanguage,
                selectedLanguage,
                selectedLevel,
                initialUnits
            )

            createLanguageProgress(getSettings(this).appLanguage, selectedLanguage)
            openNextScreen()
        } else if (userCount > 0) {
            AnalyticsLogger2(this).logFirstLanguagePick(selectedLanguage)

            val user = list[0]
            user.curTargetLanguage = selectedLanguage
            user.curTargetLanguageExp = selectedLevel
            UserLanguageManager(this).switchUserLanguage(user, "choose_language")
            UserRepository(this).updateUser(user)
            createLanguageProgress(getSettings(this).appLanguage, selectedLanguage)
            openNextScreen()
        }
    }

    /**
     * Always uses level index 1 with ratio 0, so a new or switched logged-out user starts from the
     * first level.
     */
    private fun createLanguageProgress(sourceLanguage: String, targetLanguage: String) {
        val level = LevelRepository(this).fetchLevel(sourceLanguage, targetLanguage, 1)
        level.active = true
        level.enabled = false
        level.ratio = 0.0f
        getSettings(this).saveCourseRecord(level)
    }

    /**
     * Example: two entries for one base course with 40 and 20 units add up to 60 under the base
     * name. If all its levels total 600 units, 60 × 100 / 600 gives 10. Per level, 20 of 300 gives
     * 6. Because the division is integer, a result of 0 is stored as 1, so any started language
     * shows some progress.
     */
    private fun computeLanguageProgress() {
        currentTargetLangUnits.forEach { (k, v) ->
            val withoutLevel = LanguageHelper.stripLevelSuffix(k)
            DebugLog.log(this, "FOLLOW - curTargetLang $k - curTargetLangWithoutLevel $withoutLevel - curTargetLangUserUnitsNb $v")

            if (unitsByLanguage.containsKey(withoutLevel)) {
                unitsByLanguage[withoutLevel] = unitsByLanguage[withoutLevel]!! + v
            } else {
                unitsByLanguage[withoutLevel] = v
            }

            unitsByLanguageWithLevel[k] = v
        }

        unitsByLanguage.keys.forEach { k ->
            DebugLog.log(this, "FOLLOW - rawLanguage $k")
            var v = unitsByLanguage[k]!!
            v = v * 100 / getTotalUnitsAllLevels(k)
            unitsByLanguage[k] = if (v == 0) 1 else v
        }

        unitsByLanguageWithLevel.keys.forEach { k ->
            val v2 = unitsByLanguageWithLevel[k]!!
            val totalUnits = getTotalUnitsForLanguage(k)
            val percent = v2 * 100 / totalUnits
            unitsByLanguageWithLevel[k] = if (percent == 0) 1 else percent

            DebugLog.log(this, "FOLLOW - target language: $k - total nb of units: $totalUnits - userUnitsNbInLang $v2")
        }
    }

    private fun setupLevelProgress(sourceLanguage: String, targetLanguage: String) {
        val repo = DownloadedLevelRepository(this)
        // An index of 0 is raised to 1 below so that fetchLevel always receives a level number of
        // at least 1.
        var curLevelIndex = repo.getHighestDownloadedLevelIndex(sourceLanguage, targetLanguage)

        // Cap the level index at 18 for French-Japanese
        if (sourceLanguage == "french" && targetLanguage == "japanese" && curLevelIndex > 18) {
            curLevelIndex = 18
        }

        if (curLevelIndex == 0) curLevelIndex = 1

        val levelBonusPoints = LanguageHelper.getLevelBonus(LanguageHelper.getLevelFromCode(targetLanguage))

        DebugLog.log(this, "FOLLOW - curLevelIndex of new language $curLevelIndex")

        val level = LevelRepository(this).fetchLevel(sourceLanguage, targetLanguage, curLevelIndex)
        val unitsDone = UserUnitRepository(this).countUserUnitsAtLevel(curLevelIndex)
        level.active = true
        level.enabled = false
        // Percentage of the level's bonus points already done; for example, 12 units against 40
        // points gives 30.0.
        level.ratio = (unitsDone.toFloat() / levelBonusPoints) * 100

        DebugLog.log(this, "FOLLOW - number of units done in level $unitsDone - level index ${level.levelIndex} - city ${level.city}")

        getSettings(this).saveCourseRecord(level)
        val userAccount = getSettings(this).userAccount
        userAccount.curLevelIndex = level.levelIndex
        getSettings(this).saveUserAccount(userAccount)
    }

    /**
     * The main list shows languages only: its level list is empty and showLevels is false. The
     * close button appears only for logged-in users.
     */
    private fun setupRecyclerView() {
        adapter = ChooseLanguageAdapter(
            this,
            languageSystems,
            unitsByLanguage,
            ArrayList(),
            unitsByLanguageWithLevel,
            showLevels = false,
            showClose = isLoggedIn
        )

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(RV_CHOOSE_LANG_LIST)?.layoutManager = linearLayoutManager
        findViewById<RecyclerView>(RV_CHOOSE_LANG_LIST)?.setHasFixedSize(true)

        adapter.setClickListener(object : ChooseLanguageAdapter.ClickListener {
            override fun onLanguageClick(i: Int) {
                // The index maps straight into languageSystems, the same list the adapter was
                // built with.
                selectedLanguage = languageSystems[i].courseName
                resolveSingleLevel()
            }

            override fun onLevelClick(chosenLevel: String) {}

            override fun onCloseClick() {
                onBackPressed()
            }
        })

        findViewById<RecyclerView>(RV_CHOOSE_LANG_LIST)?.adapter = adapter
    }

    /**
     * Builds a one-element language list from the current selection so the adapter lists just that
     * language's levels. The view is inflated into the lesson-done frame, which is cleared,
     * filled, shown and faded in.
     */
    private fun showLevelPopup(list: ArrayList<String>) {
        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.popup_language_levels, findViewById<FrameLayout>(R_FRAME_LESSON_DONE), false)
        val language = Language()
        language.courseName = selectedLanguage
        language.sourceLanguage = getSettings(this).appLanguage
        val levelAdapter = ChooseLanguageAdapter(this, arrayListOf(language), unitsByLanguage, list, unitsByLanguageWithLevel, true, isLoggedIn)

        val linearLayoutManager = LinearLayoutManager(this)
        popupView.findViewById<RecyclerView>(RV_CHOOSE_LANG_LEVEL)?.layoutManager = linearLayoutManager
        popupView.findViewById<RecyclerView>(RV_CHOOSE_LANG_LEVEL)?.setHasFixedSize(true)

        levelAdapter.setClickListener(object : ChooseLanguageAdapter.ClickListener {
            override fun onLanguageClick(i: Int) {}

            override fun onLevelClick(chosenLevel: String) {
                DebugLog.log(this, "FOLLOW - user has clicked - hasAlreadyClicked $hasClickedLevel")
                // Only the first level tap acts. The flag is never reset in this class, so later
                // taps are ignored for the life of the activity.
                if (!hasClickedLevel) {
                    DebugLog.log(this, "FOLLOW - user has clicked and is IN")
                    hasClickedLevel = true
                    // Beginner keeps the base name; the other levels append a suffix so that
                    // selectedLanguage matches the leveled course code used by the repositories.
                    when (chosenLevel) {
                        "beginner" -> selectedLevel = "beginner"
                        "intermediate" -> {
                            selectedLevel = "intermediate"
                            selectedLanguage = selectedLanguage + "_int"
                        }
                        "advanced" -> {
                            selectedLevel = "advanced"
                            selectedLanguage = selectedLanguage + "_adv"
                        }
                        "business" -> {
                            selectedLevel = "business"
                            selectedLanguage = selectedLanguage + "_pro"
                        }
                    }
                    proceedAfterSelection()
                }
            }

            // When the popup was opened from the intent extra, closing it leaves the screen;
            // otherwise it just hides the frame and goes back to the language list.
            override fun onCloseClick() {
                if (showLevelPopup) {
                    openNextScreen()
                } else {
                    findViewById<FrameLayout>(R_FRAME_LESSON_DONE).removeAllViews()
                    findViewById<FrameLayout>(R_FRAME_LESSON_DONE).visibility = View.GONE
                }
            }
        })

        popupView.findViewById<RecyclerView>(RV_CHOOSE_LANG_LEVEL)?.adapter = levelAdapter
        findViewById<FrameLayout>(R_FRAME_LESSON_DONE).removeAllViews()
        findViewById<FrameLayout>(R_FRAME_LESSON_DONE).addView(popupView)
        findViewById<FrameLayout>(R_FRAME_LESSON_DONE).visibility = View.VISIBLE
        val loadAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R_FRAME_LESSON_DONE).startAnimation(loadAnimation)
    }

    /**
     * Logged-in users leave through openNextScreen; others are sent back to the start screen
     * instead of closing the app.
     */
    override fun onBackPressed() {
        if (isLoggedIn) {
            openNextScreen()
        } else {
            ActivityNavigator(this).openStart()
        }
    }
}
