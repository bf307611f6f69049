/*
 * Hosts the home screen. onCreate sends the user to SplashActivity when the settings are not
 * initialized; otherwise it loads the current language and user from AppSettings, and setupViews
 * fills the header and puts a LevelListFragment in R.id.container. The menu popup and the
 * locked-item popup share one FrameLayout, ViewIds.popupContainer, and each show call empties it
 * first so it holds one popup at a time. Each menu choice leads to parameters, an external link, a
 * language dialog, the bag or the premium screen, chosen from the source language, the country
 * code, the subscription flag and hasSpecialAccess. The companion functions are listener bodies
 * that take the activity and reach its private members.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import base.BaseActivity
import app.fragments.LevelListFragment
import app.progress.AppSettings
import app.progress.DebugLog
import helpers.LanguageDialog
import app.progress.LanguageHelper
import app.progress.LanguageRepository
import app.billing.ViewIds
import java.util.Locale
import app.model.Language
import app.model.UserAccount
import app.utils.StringUtils

class Activity_Main : BaseActivity() {
    private lateinit var fragmentLevel: LevelListFragment
    /**
     * Set in onCreate from LanguageHelper.isBeforeDeadline(). When true, a non-subscribed
     * French-source "FRA" user gets the same vocabulary entry and bag access as a subscriber.
     */
    private var hasSpecialAccess = false

    /**
     * Both lateinit fields are assigned only in onCreate, after the settings check. Reading them
     * before that, or after the early splash redirect, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oCurUser: UserAccount
    private var lessons = ArrayList<Language>()
    private lateinit var oCurLanguageSystem: Language
    private var targetFragment = ""
    /**
     * Country code from LanguageHelper. It is compared to "FRA", together with sourceLanguage
     * "french", wherever the menu picks between the parameters route and the external-link route.
     */
    private var userCountry = ""


    private fun updateLanguageLabel() {
        val languageLabel = findViewById<TextView>(ViewIds.languageLabel)
        languageLabel.text = StringUtils.formatLabel(oCurLanguageSystem.label)
    }

    /**
     * Must run after oCurUser and oCurLanguageSystem are set, because it reads both. The info
     * overlay starts hidden. Only subscribers see the info button and badge and get the listeners
     * that open and close the overlay; for other users those controls stay invisible and have no
     * listeners.
     */
    private fun setupViews() {
        updateLanguageLabel()

        findViewById<FrameLayout>(ViewIds.infoOverlay).visibility = View.INVISIBLE

        if (oCurUser.isSubscribed) {
            findViewById<Button>(ViewIds.infoButton).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.premiumBadge).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.closeInfoButton).setOnClickListener { v -> hideFrame(this, v) }
            findViewById<Button>(ViewIds.infoButton).setOnClickListener { v -> showFrame(this, v) }
            // The listener's view is the overlay itself, so a tap anywhere on it hides it, just as
            // the close button does.
            findViewById<FrameLayout>(ViewIds.infoOverlay).setOnClickListener { v -> hideView(v) }
        } else {
            findViewById<Button>(ViewIds.infoButton).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.premiumBadge).visibility = View.INVISIBLE
        }

        val loader = findViewById<ProgressBar>(ViewIds.loader)
        // The loader starts hidden and is tinted once here; showLoading makes it visible later.
        loader.visibility = View.INVISIBLE
        loader.indeterminateDrawable.setColorFilter(Color.parseColor("#FFED0049"), android.graphics.PorterDuff.Mode.SRC_ATOP)

        // Replaces R.id.container with a new LevelListFragment on every call, so the level list is
        // rebuilt rather than stacked.
        showFragment()
    }

    private fun setupClickListeners() {
        findViewById<Button>(ViewIds.menuButton).setOnClickListener { v -> onMenuButtonClicked(this, v) }
    }

    private fun openBag() {
        startActivity(Intent(this, BagActivity::class.java))
        // Called right after startActivity so that the fade animations replace the default
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * The two branches differ only in the target activity. A "french" source language opens
     * Activity_Parameters; any other value opens Activity_Parameters_Int.
     */
    private fun openParameters() {
        if(oCurLanguageSystem.sourceLanguage == "french"){
            val intent = Intent(this, Activity_Parameters::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } else {
            val intent = Intent(this, Activity_Parameters_Int::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    private fun openPremium(){
        startActivity(Intent(this, Activity_Premium::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun openExternalLink() {
        // Opens the URL from LanguageHelper with ACTION_VIEW, which leaves the choice of app to
        // the system.
        val url = LanguageHelper.getTikTokUrl()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun redirectToSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        // finish() removes this activity, so back navigation from the splash screen cannot return
        // to a main screen whose fields were never set.
        finish()
    }


    /**
     * Listener bodies kept static. Each one receives the activity explicitly and, because it is in
     * the companion, can call the activity's private methods and read its private fields.
     */
    companion object {
        private fun hideFrame(activity: Activity_Main, v: View) {
            activity.findViewById<FrameLayout>(ViewIds.infoOverlay).visibility = View.INVISIBLE
        }

        private fun showFrame(activity: Activity_Main, v: View) {
            activity.findViewById<FrameLayout>(ViewIds.infoOverlay).visibility = View.VISIBLE
        }

        private fun hideView(v: View) {
            v.visibility = View.INVISIBLE
        }

        private fun onMenuButtonClicked(activity: Activity_Main, v: View) {
            activity.showMenuPopup()
        }

        private fun dismissLockedPopup(activity: Activity_Main, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
            // Removing the children and setting GONE empties the shared popup container.
            // clearPopup and closeMenu do the same without the blink animation.
            activity.findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
            activity.findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
        }

        private fun clearPopup(activity: Activity_Main, v: View) {
            activity.findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
            activity.findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
        }

        /**
         * Branches on sourceLanguage and userCountry being "FRA", the same way the labels set in
         * showMenuPopup do.
         */
        private fun onMenuOptionClicked(activity: Activity_Main, view: View, v: View) {
            val animation = AnimationUtils.loadAnimation(activity, R.anim.blink)
            view.findViewById<TextView>(ViewIds.optionTitle).startAnimation(animation)
            // When this branch is taken, openParameters sees sourceLanguage "french" and so always
            // starts Activity_Parameters, never Activity_Parameters_Int.
            if (activity.oCurLanguageSystem.sourceLanguage == "french" && activity.userCountry == "FRA") {
                activity.openParameters()
            } else {
                activity.openExternalLink()
            }
        }

        private fun closeMenu(activity: Activity_Main, v: View) {
            activity.findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
            activity.findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
        }

        private fun showMenuBadge(view: View, animation: Animation) {
            // The safe calls skip the animation if the menu panel is missing from the inflated
            // layout. When the panel is present, it plays the appear animation loaded by
            // showMenuPopup and becomes visible.
            view.findViewById<ConstraintLayout>(ViewIds.menuPanel)?.startAnimation(animation)
            view.findViewById<ConstraintLayout>(ViewIds.menuPanel)?.visibility = View.VISIBLE
        }

        private fun openSupport(activity: Activity_Main, view: View, v: View) {
            val animation = AnimationUtils.loadAnimation(activity, R.anim.blink)
            view.findViewById<TextView>(ViewIds.languageTitle).startAnimation(animation)
            // Blinks the language title and opens a LanguageDialog bound to the activity; the menu
            // popup is not removed.
            LanguageDialog(activity).show()
        }

        private fun onVocabularyClicked(activity: Activity_Main, view: View, v: View) {
            val animation = AnimationUtils.loadAnimation(activity, R.anim.blink)
            view.findViewById<TextView>(ViewIds.vocabularyTitle).startAnimation(animation)
            // The menu views are removed before either screen is started.
            activity.findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
            // Example: sourceLanguage "french", country "FRA", not subscribed and hasSpecialAccess
            // false leads to openPremium. The same user with hasSpecialAccess true, or any user
            // outside that language and country pair, reaches openBag. This matches the premium
            // labels that showMenuPopup shows under the same condition.
            if (activity.oCurLanguageSystem.sourceLanguage == "french" && activity.userCountry == "FRA") {
                if (!activity.oCurUser.isSubscribed && !activity.hasSpecialAccess) {
                    activity.openPremium()
                    return
                }
            }
            activity.openBag()
        }
    }

    private fun showFragment() {
        fragmentLevel = LevelListFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragmentLevel).commit()
    }


    /**
     * Builds the menu popup from R.layout.popup_menu and shows it in the shared container. Labels,
     * images and the option route come from the same language and country check that
     * onMenuOptionClicked and onVocabularyClicked use, so each label matches where a tap on it
     * leads.
     */
    private fun showMenuPopup() {
        // Inflated against the container with attachToRoot false, so layout params come from that
        // FrameLayout while the view itself is added explicitly further down.
        val view = layoutInflater.inflate(R.layout.popup_menu, findViewById(ViewIds.popupContainer), false)


        Glide.with(applicationContext)
            .load(R.drawable.de_beg_main_001)
            .centerCrop()
            .dontAnimate()
            .into(view.findViewById<ImageView>(ViewIds.languageImage))

        view.findViewById<TextView>(ViewIds.languageTitle).text = getString(R.string.menu_lang_title)
        view.findViewById<TextView>(ViewIds.languageSubtitle).text = getString(R.string.menu_lang_subtitle)

        // Logs the values that decide which menu variant is built.
        DebugLog.log(this, "FOLLOW - usercountry ${userCountry} - source ${oCurLanguageSystem.sourceLanguage} - is premium ${oCurUser.isSubscribed} - is student ${oCurUser.isSchoolUser}")


        //french speaker
        if (oCurLanguageSystem.sourceLanguage == "french" && userCountry == "FRA") {

            // Subscribers and special-access users see the vocabulary entry. Everyone else sees
            // the premium entry in the same slot, which onVocabularyClicked routes to
            // Activity_Premium.
            if (oCurUser.isSubscribed || hasSpecialAccess) {
                view.findViewById<TextView>(ViewIds.vocabularyTitle).text = getString(R.string.menu_voc_title)
                view.findViewById<TextView>(ViewIds.vocabularySubtitle).text = getString(R.string.menu_voc_subtitle)
                Glide.with(applicationContext)
                    .load(R.drawable.certif_skill_1)
                    .centerCrop()
                    .dontAnimate()
                    .into(view.findViewById<ImageView>(ViewIds.vocabularyImage))
            } else {
                view.findViewById<TextView>(ViewIds.vocabularyTitle).text = getString(R.string.menu_premium_title)
                view.findViewById<TextView>(ViewIds.vocabularySubtitle).text = getString(R.string.menu_premium_subtitle)
                Glide.with(applicationContext)
                    .load(R.drawable.certif_skill_2)
                    .centerCrop()
                    .dontAnimate()
                    .into(view.findViewById<ImageView>(ViewIds.vocabularyImage))
            }
            Glide.with(applicationContext)
                .load(R.drawable.certif_skill_3)
                .centerCrop()
                .dontAnimate()
                .into(view.findViewById<ImageView>(ViewIds.optionImage))
            view.findViewById<TextView>(ViewIds.optionTitle).text = getString(R.string.menu_param_title)
            view.findViewById<TextView>(ViewIds.optionSubtitle).text = getString(R.string.menu_param_subtitle)


            //non french speaker
        } else {
            // Outside the French/"FRA" case, every user sees the vocabulary entry, and the option
            // slot becomes the social entry that opens the external link.
            Glide.with(applicationContext)
                .load(R.drawable.certif_skill_1)
                .centerCrop()
                .dontAnimate()
                .into(view.findViewById<ImageView>(ViewIds.vocabularyImage))
            view.findViewById<TextView>(ViewIds.vocabularyTitle).text = getString(R.string.menu_voc_title)
            view.findViewById<TextView>(ViewIds.vocabularySubtitle).text = getString(R.string.menu_voc_subtitle)
            Glide.with(applicationContext)
                .load(R.drawable.microphone)
                .centerCrop()
                .dontAnimate()
                .into(view.findViewById<ImageView>(ViewIds.optionImage))
            view.findViewById<TextView>(ViewIds.optionTitle).text = getString(R.string.menu_social_title)
            view.findViewById<TextView>(ViewIds.optionSubtitle).text = getString(R.string.menu_social_subtitle)
        }

        view.findViewById<Button>(ViewIds.languageButton).setOnClickListener { v -> openSupport(this, view, v) }
        view.findViewById<Button>(ViewIds.vocabularyButton).setOnClickListener { v -> onVocabularyClicked(this, view, v) }
        view.findViewById<Button>(ViewIds.optionButton).setOnClickListener { v -> onMenuOptionClicked(this, view, v) }
        view.findViewById<Button>(ViewIds.closeMenuButton).setOnClickListener { v -> closeMenu(this, v) }


        // Emptying the container first keeps a single popup in it, even if the menu or a locked
        // popup is already showing.
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).addView(view)
        val animation = AnimationUtils.loadAnimation(this, R.anim.appear_up_badge)
        // The panel is hidden at first and shown with the appear animation 100 ms later through a
        // Handler on the current thread. The container itself becomes visible at once.
        view.findViewById<ConstraintLayout>(ViewIds.menuPanel).visibility = View.INVISIBLE
        Handler().postDelayed({ showMenuBadge(view, animation) }, 100)
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
    }

    /**
     * Called from outside this activity with an item type. Only "level" replaces the title and
     * texts; any other value keeps the layout's own texts but still sets the button label and the
     * dismiss listeners.
     */
    fun showLockedPopup(itemType: String) {
        // Inflated without a parent, so the root's XML layout attributes are not applied; the
        // FrameLayout gives it default params on addView.
        val view = layoutInflater.inflate(R.layout.popup_item_locked, null)
        if (itemType == "level") {
            view.findViewById<TextView>(ViewIds.lockedTitle).text = getString(R.string.pop_level_locked_title).uppercase(Locale.getDefault())
            view.findViewById<TextView>(ViewIds.lockedTextPart1).text = getString(R.string.pop_level_locked_text_part1)
            view.findViewById<TextView>(ViewIds.lockedTextPart2).text = getString(R.string.pop_level_locked_text_part2)
        }
        view.findViewById<Button>(ViewIds.gotItButton).text = getString(R.string.word_got_it)
        view.findViewById<Button>(ViewIds.gotItButton).setOnClickListener { v -> dismissLockedPopup(this, v) }
        // Tapping the locked background also clears the popup, but without the blink animation.
        view.findViewById<FrameLayout>(ViewIds.lockedBackground).setOnClickListener { v -> clearPopup(this, v) }
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).addView(view)
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
    }

    /**
     * Shows the shared loader. For subscribers it also hides the premium badge; for other users
     * setupViews has already made the badge invisible.
     */
    fun showLoading() {
        findViewById<ProgressBar>(ViewIds.loader).visibility = View.VISIBLE
        if (oCurUser.isSubscribed) {
            val backgroundImageView = findViewById<ImageView>(ViewIds.premiumBadge)
            backgroundImageView.visibility = View.INVISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val settings = AppSettings.getSettings(this)

        // The settings are checked before anything else is read. When they are not initialized,
        // the activity redirects and returns, leaving the lateinit fields unset.
        if (!settings.isInitialized()) {
            redirectToSplash()
            return
        }

        // FLAG_LAYOUT_NO_LIMITS lets the window extend outside the screen decorations.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        userCountry = LanguageHelper.getCountryCode(applicationContext)
        hasSpecialAccess = LanguageHelper.isBeforeDeadline()

        // Set only when extras exist; a missing key gives "lessons".
        intent.extras?.let { bundle -> targetFragment = bundle.getString("target_fragment", "lessons") }

        this.oCurLanguageSystem = AppSettings.getSettings(this).getCurrentLanguage()
        val repository = LanguageRepository(this)
        this.lessons = repository.getLanguages(oCurLanguageSystem.sourceLanguage)
        this.oCurUser = AppSettings.getSettings(this).getCurrentUser()

        // Listeners and views are set up only after the language and user are loaded, because
        // setupViews reads both.
        setupClickListeners()
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // Hides any loader made visible through showLoading whenever the activity returns to the
        // foreground.
        findViewById<ProgressBar>(ViewIds.loader)?.visibility = View.INVISIBLE
    }

    override fun onBackPressed() {
        // Do nothing
    }
}
