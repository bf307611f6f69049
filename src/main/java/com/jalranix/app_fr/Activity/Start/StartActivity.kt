/*
 * Decides at launch whether to send a known user straight to the home screen or to show the start
 * screen, whose button leads into onboarding. onCreate first starts anonymous Firebase sign-in,
 * asset setup and a content database update, then looks up the stored user id. For a found user it
 * aligns the languages with Settings, rebuilds the current level record through
 * updateLevelProgress, and may check an expired subscription before navigating away.
 * checkSubscription opens a BillingClient connection for clients whose id contains "index". Its
 * BillingSetupListener queries subscription purchases, and PurchaseQueryListener then sets or
 * clears the subscription flag in Settings.
 */
package com.jalranix.app_fr.Activity.Start

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.jalranix.app_fr.R
import base.BaseActivity
import app.billing.ViewIds
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.AssetInitializer
import app.progress.ContentDatabaseUpdater
import app.progress.DebugLog
import app.progress.DownloadedLevelRepository
import app.progress.LanguageHelper
import app.progress.LevelRepository
import app.progress.PreferencesStore
import app.progress.Settings
import app.progress.UserRepository
import app.progress.UserUnitRepository
import java.util.Calendar

/**
 * [StartActivity] handles the app's launch flow, including authentication and splash screen.
 *
 */
class StartActivity : BaseActivity(), PurchasesUpdatedListener {

    // Initializes necessary services and renders the start UI
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sign-in runs asynchronously and its result is only logged, so the rest of onCreate
        // continues without waiting for it.
        signInAnonymously()
        AssetInitializer.initialize(applicationContext)
        ContentDatabaseUpdater(this).updateIfNeeded()

        val userId = PreferencesStore(this).currentUserId

        // A stored id of 0 or less, or a lookup that returns a record with userId 0, falls through
        // to the start screen instead of the home screen.
        if (userId > 0) {
            val user: UserAccount = UserRepository(this).findUserById(userId)

            if (user.userId != 0) {
                // Sync the current global language from settings to the user's active session
                if (user.sourceLanguage != Settings.getInstance(this).getLanguage()) {
                    // Changing the source language also resets the target to LanguageHelper's
                    // counterpart, so the two languages stay a matching pair.
                    user.sourceLanguage = Settings.getInstance(this).getLanguage()
                    user.curTargetLanguage = LanguageHelper.getOtherLanguage(user.sourceLanguage)
                }

                // Saved before updateLevelProgress, which saves the user again after setting
                // curLevelIndex.
                Settings.getInstance(this).saveUser(user)

                DebugLog.log(this, "FOLLOW - user from prefs - target lang: " + user.curTargetLanguage
                        + " - source lang: " + user.sourceLanguage + " - cur level index " + user.curLevelIndex)

                updateLevelProgress(user)

                // checkSubscription receives the user as Settings returns it after these saves,
                // not the local object; the !! throws if Settings returns null.
                val updatedUser = Settings.getInstance(this).loadCurrentUser()!!
                checkSubscription(updatedUser)

                ActivityNavigator(this).openHomeScreen()
                // Returning here skips setContentView, so the start layout is never inflated for a
                // returning user.
                return
            }
        }

        setContentView(R.layout.activity_start)
        setupHomeScreen()
    }

    /**
     * Back presses are ignored on this screen.
     */
    override fun onBackPressed() {}

    /**
     * This activity is the listener passed to BillingClient in checkSubscription, but purchase
     * updates it receives are not acted on.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {}

    // Attaches listener to the start button
    private fun setupStartButton() {
        findViewById<Button>(ViewIds.startButton).setOnClickListener { onStartClick(it) }
    }

    // Animates and navigates to onboarding on button press
    private fun onStartClick(view: View) {
        val blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<Button>(ViewIds.startButton).startAnimation(blinkAnimation)
        ActivityNavigator(this).openOnboarding()
    }

    // Loads background image and displays UI elements for the start screen
    private fun setupHomeScreen() {
        Glide.with(applicationContext)
            .load(R.drawable.start_main_001)
            .into(findViewById<ImageView>(ViewIds.backgroundImage))

        // Animates the page layout's alpha to fully opaque over 500 ms.
        findViewById<ConstraintLayout>(ViewIds.pageLayout).animate().alpha(1f).setDuration(500)

        findViewById<Button>(ViewIds.startButton).visibility = View.VISIBLE

        adjustLayoutForNonFrench()

        findViewById<TextView>(ViewIds.titleRow1Text).text = getString(R.string.home_title_row1)
        findViewById<TextView>(ViewIds.titleRow2Text).text = getString(R.string.home_title_row2)
        findViewById<Button>(ViewIds.startButton).text = getString(R.string.home_start_btn)

        setupStartButton()
    }

    // Performs anonymous login to Firebase Authentication if not already signed in
    private fun signInAnonymously() {
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser == null) {
            // Passing the activity scopes the completion listener to it, so the Tasks API removes
            // the listener when the activity stops.
            mAuth.signInAnonymously().addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    DebugLog.log(this, "FOLLOW - signInAnonymously:success")
                } else {
                    DebugLog.log(this, "FOLLOW - signInAnonymously:failure - " + task.exception)
                }
            }
        }
    }

    // Verifies the status of an active subscription for the current user
    private fun checkSubscription(user: UserAccount) {
        // Subscription checks run only when the app language is "french"; this return and every
        // other early return below leave the stored subscription flag unchanged.
        if (Settings.getInstance(this).getLanguage() != "french") return

        val sub = user.subscriptionName
        if (sub == null || sub.isEmpty()) return

        val subscriptionEndDate = user.subscriptionEndDate ?: return

        if (sub == "monthly_sub_2" || sub == "yearly_sub_2") {
            // Current time in whole seconds since the epoch, compared directly with
            // subscriptionEndDate, so the end date is read as seconds too.
            val currentDate = (Calendar.getInstance().timeInMillis / 1000).toInt()

            if (currentDate > subscriptionEndDate) {
                val clientId = user.clientId
                // A null clientId counts as "website", an id containing "index" counts as
                // "android", and anything else counts as "ios"; only "android" goes on to query
                // Google Play billing.
                val appPlatform = when {
                    (clientId == null) -> "website"
                    (clientId.indexOf("index") != -1) -> "android"
                    else -> "ios"
                }

                if (appPlatform == "android") {
                    val billingClient = BillingClient.newBuilder(this)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build()

                    // The connection is asynchronous. Once setup succeeds, BillingSetupListener
                    // queries subscription purchases, and PurchaseQueryListener clears the
                    // subscription in Settings if the list is empty and sets it otherwise.
                    billingClient.startConnection(BillingSetupListener(billingClient, this))
                }
            }
        }
    }

    // Dynamically adjusts button layout constraints based on the app language
    private fun adjustLayoutForNonFrench() {
        // For any language other than "french", the start button's bottom constraint is replaced
        // so that it anchors to the bottom of the page layout with a 150-pixel margin.
        if (Settings.getInstance(this).getLanguage() != "french") {
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(ViewIds.pageLayout))
            constraintSet.clear(R.id.ui_bt_start, ConstraintSet.BOTTOM)
            constraintSet.connect(
                R.id.ui_bt_start,
                ConstraintSet.BOTTOM,
                R.id.ui_page_layout,
                ConstraintSet.BOTTOM,
                150
            )
            constraintSet.applyTo(findViewById<ConstraintLayout>(ViewIds.pageLayout))

            findViewById<Button>(ViewIds.startButton).visibility = View.VISIBLE
        }
    }

    // Synchronizes user's current level state with the highest downloaded level record.
    private fun updateLevelProgress(user: UserAccount) {
        // Only users with curLevelIndex below 1000 are updated; other users keep their level and
        // course record as already saved.
        if (user.curLevelIndex < 1000) {
            // Empty languages are filled first from Settings and LanguageHelper, because the
            // repository lookups below key on both languages.
            if (user.sourceLanguage.isEmpty()) user.sourceLanguage = Settings.getInstance(this).getLanguage()
            if (user.curTargetLanguage.isEmpty()) {
                user.curTargetLanguage = LanguageHelper.getOtherLanguage(user.sourceLanguage)
            }

            var highestDownloadedLevelIndex = DownloadedLevelRepository(this)
                .getHighestDownloadedLevelIndex(user.sourceLanguage, user.curTargetLanguage)

            // The french-to-japanese pair is capped at level 18, so a downloaded index of 25 is
            // treated as 18.
            if (user.sourceLanguage == "french" && user.curTargetLanguage == "japanese" && highestDownloadedLevelIndex > 18) {
                highestDownloadedLevelIndex = 18
            }

            // A result of 0 is raised to 1, so the fetch below asks for the first level.
            if (highestDownloadedLevelIndex == 0) highestDownloadedLevelIndex = 1

            var courseRecord = LevelRepository(this)
                .fetchLevel(user.sourceLanguage, user.curTargetLanguage, highestDownloadedLevelIndex)

            // A record with levelIndex 0 is treated as not found: the target switches to the
            // source's counterpart and level 1 is loaded, so the unit count below also uses level
            // 1.
            if (courseRecord.levelIndex == 0) {
                user.curTargetLanguage = LanguageHelper.getOtherLanguage(user.sourceLanguage)
                courseRecord = LevelRepository(this).fetchLevel(user.sourceLanguage, user.curTargetLanguage, 1)
                highestDownloadedLevelIndex = 1
            }

            // bonus depends on the target language; with a bonus of 20 and 5 units done, ratio
            // becomes 5 / 20 × 100 = 25.
            val bonus = LanguageHelper.getLevelBonus(LanguageHelper.getLevelFromCode(user.curTargetLanguage))
            val totalUnitsInLevel = UserUnitRepository(this).countUserUnitsAtLevel(highestDownloadedLevelIndex)

            courseRecord.active = true
            courseRecord.enabled = false
            courseRecord.ratio = (totalUnitsInLevel.toFloat() / bonus) * 100

            DebugLog.log(this, "FOLLOW - number of units done in level " + totalUnitsInLevel
                    + " - level index " + courseRecord.levelIndex + " - city " + courseRecord.city)

            Settings.getInstance(this).saveCourseRecord(courseRecord)
            // curLevelIndex follows the saved record, so it reflects both the level 18 cap and the
            // level 1 fallback above.
            user.curLevelIndex = courseRecord.levelIndex
            Settings.getInstance(this).saveUser(user)
        }
    }
}
