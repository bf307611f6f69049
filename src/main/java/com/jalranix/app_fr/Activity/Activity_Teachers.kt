/*
 * Takes the user through a fixed chain of three popups shown one at a time in a shared container,
 * and ends by showing a booking web page in a fragment. onCreate resolves the language offer and
 * the user record, then shows the first popup. Its next button opens the popup_teachers_3 layout;
 * that popup's next opens the price popup, and the price popup's next shows a WebViewFragment
 * built from the offer's languages. Each popup clears the container before adding itself. Every
 * close button returns to Activity_Main_Minimal and finishes this activity, so languageSystem must
 * be set in onCreate before the last step reads it.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.billing.ViewIds
import app.fragments.WebViewFragment
import app.model.Language
import app.model.UserAccount
import app.progress.LanguageHelper
import app.progress.getSettings
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import base.BaseActivity

class Activity_Teachers : BaseActivity() {

    private lateinit var currentUser: UserAccount
    /**
     * Filled by resolveOffer in onCreate. Its sourceLanguage and courseName build the booking URL
     * in showLearningFragment.
     */
    private lateinit var languageSystem: Language

    /**
     * finish() takes this activity off the back stack, so pressing back from the main screen does
     * not reopen the popups.
     */
    private fun returnToMain() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun showTeachersPopup() {
        val inflater = this.getLayoutInflater()
        // The container is passed only so the inflated root gets proper layout params. With
        // attachToRoot false, the view is added by hand below.
        val layout = inflater.inflate(
            R.layout.popup_teachers_1,
            this.findViewById<FrameLayout>(ViewIds.uiPopupContainer),
            false
        )
        val teacherImage = Glide.with(this)
            .load(R.drawable.teacher_1)
            .centerCrop()
            .dontAnimate()
        teacherImage.into(layout.findViewById<ImageView>(ViewIds.teacherImage1))
        val teacherImage2 = Glide.with(this)
            .load(R.drawable.teacher_2)
            .centerCrop()
            .dontAnimate()
        teacherImage2.into(layout.findViewById<ImageView>(ViewIds.teacherImage2))
        val teachersNext = layout.findViewById<Button>(ViewIds.teachersNextButton)
        teachersNext.setOnClickListener { view -> onTeachersPopupNext(this, view) }
        val teachersClose = layout.findViewById<Button>(ViewIds.teachersCloseButton)
        teachersClose.setOnClickListener { view -> onTeachersPopupClose(this, view) }
        // Clearing first keeps a single popup in the container. Every step of the chain follows
        // the same clear, add, show, fade-in pattern.
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).removeAllViews()
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).addView(layout)
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).setVisibility(View.VISIBLE)
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).startAnimation(animation)
    }

    /**
     * The next button on the first popup opens the third layout; the price popup comes only after
     * that.
     */
    private fun onTeachersPopupNext(activity: Activity_Teachers, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        activity.showThirdPopup()
    }

    private fun onTeachersPopupClose(activity: Activity_Teachers, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        activity.returnToMain()
    }

    private fun showPricePopup() {
        val inflater = this.getLayoutInflater()
        val layout = inflater.inflate(
            R.layout.popup_teachers_2,
            this.findViewById<FrameLayout>(ViewIds.uiPopupContainer),
            false
        )
        val priceText = layout.findViewById<TextView>(ViewIds.classPriceText)
        // The displayed price is a fixed string and does not depend on the offer or the user.
        priceText.setText("14,50 $")
        val priceNext = layout.findViewById<Button>(ViewIds.priceNextButton)
        priceNext.setOnClickListener { view -> onPricePopupNext(this, view) }
        val priceClose = layout.findViewById<Button>(ViewIds.priceCloseButton)
        priceClose.setOnClickListener { view -> onPricePopupClose(this, view) }
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).removeAllViews()
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).addView(layout)
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).setVisibility(View.VISIBLE)
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).startAnimation(animation)
    }

    /**
     * This is the last step of the chain; from here the container holds the booking page.
     */
    private fun onPricePopupNext(activity: Activity_Teachers, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        activity.showLearningFragment()
    }

    private fun onPricePopupClose(activity: Activity_Teachers, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        activity.returnToMain()
    }

    private fun showThirdPopup() {
        val inflater = this.getLayoutInflater()
        val layout = inflater.inflate(
            R.layout.popup_teachers_3,
            this.findViewById<FrameLayout>(ViewIds.uiPopupContainer),
            false
        )
        val learnNext = layout.findViewById<Button>(ViewIds.learnNextButton)
        learnNext.setOnClickListener { view -> onThirdPopupNext(this, view) }
        val learnClose = layout.findViewById<Button>(ViewIds.learnCloseButton)
        learnClose.setOnClickListener { view -> onThirdPopupClose(this, view) }
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).removeAllViews()
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).addView(layout)
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).setVisibility(View.VISIBLE)
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).startAnimation(animation)
    }

    private fun onThirdPopupNext(activity: Activity_Teachers, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        activity.showPricePopup()
    }

    private fun onThirdPopupClose(activity: Activity_Teachers, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        activity.returnToMain()
    }

    private fun showLearningFragment() {
        // A missing languageSystem would throw here; onCreate always sets it before any popup is
        // shown.
        val fromLangCode = languageSystem!!.sourceLanguage
        val toLangCode = languageSystem!!.courseName
        // The URL comes from LanguageHelper.getCalendlyUrl using the source language and the
        // course name, and "class" is passed unchanged as the second argument.
        val galleryFragment: WebViewFragment = WebViewFragment(
            LanguageHelper.getCalendlyUrl(fromLangCode, toLangCode), "class"
        )
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        // The fragment goes into R.id.ui_popup_container with fade animations set before replace,
        // which the transaction requires for them to apply.
        transaction.replace(R.id.ui_popup_container, galleryFragment)
        transaction.commit()
        // The container is made visible again in case it was hidden, so the fragment can be seen.
        this.findViewById<FrameLayout>(ViewIds.uiPopupContainer).setVisibility(View.VISIBLE)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_teachers)
        languageSystem = getSettings(this).resolveOffer()
        currentUser = getSettings(this).getOrCreateUserRecord()
        // The chain starts with the first popup as soon as the activity is created.
        this.showTeachersPopup()
    }
}
