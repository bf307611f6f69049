/*
 * Shows the user's current subscription on a static screen and offers a link to manage it. It
 * reads the subscription name from the stored user record. Two plan names fill in a title, price
 * and period. Every other name, including a missing one, shows a single "Unlimited" label.
 * Everything is set once in onCreate after the layout is inflated, so a change to the record while
 * the screen is open is not reflected.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.billing.ViewIds
import app.progress.getSettings
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import base.BaseActivity

class Activity_Subscription : BaseActivity() {

    private fun setupSubscriptionUi() {
        // A record without a subscriptionName shows the plain "Unlimited" label.
        val subName = getSettings(this).getOrCreateUserRecord().subscriptionName ?: ""
        // Only these two names show the title, price and period fields. Both branches leave
        // exactly one display visible: either those three fields, or the unlimited label.
        if (subName == "monthly_sub_2" || subName == "yearly_sub_2") {
            if (subName == "monthly_sub_2") {
                this.findViewById<TextView>(ViewIds.offerTitleText).setText("Offre mensuelle")
                this.findViewById<TextView>(ViewIds.offerPriceText).setText("11,99 €")
                this.findViewById<TextView>(ViewIds.offerPeriodText).setText("par mois")
            } else {
                this.findViewById<TextView>(ViewIds.offerTitleText).setText("Offre annuelle")
                this.findViewById<TextView>(ViewIds.offerPriceText).setText("49,99 €")
                this.findViewById<TextView>(ViewIds.offerPeriodText).setText("par an")
            }
            this.findViewById<TextView>(ViewIds.offerTitleText).setVisibility(View.VISIBLE)
            this.findViewById<TextView>(ViewIds.offerPriceText).setVisibility(View.VISIBLE)
            this.findViewById<TextView>(ViewIds.offerPeriodText).setVisibility(View.VISIBLE)
            // INVISIBLE hides the label but keeps its space in the layout, unlike GONE.
            this.findViewById<TextView>(ViewIds.unlimitedOfferText).setVisibility(View.INVISIBLE)
        } else {
            // The label is picked by exact name match; for example "6months_sub_nov_2022" shows
            // "Unlimited 6 months". Any name not listed falls through to plain "Unlimited".
            when (subName) {
                "3months_sub_nov_2022" -> this.findViewById<TextView>(ViewIds.unlimitedOfferText).setText("Unlimited 3 months")
                "6months_sub_nov_2022" -> this.findViewById<TextView>(ViewIds.unlimitedOfferText).setText("Unlimited 6 months")
                "yearly_sub_nov_2022" -> this.findViewById<TextView>(ViewIds.unlimitedOfferText).setText("Unlimited 12 months")
                else -> this.findViewById<TextView>(ViewIds.unlimitedOfferText).setText("Unlimited")
            }
            this.findViewById<TextView>(ViewIds.offerTitleText).setVisibility(View.INVISIBLE)
            this.findViewById<TextView>(ViewIds.offerPriceText).setVisibility(View.INVISIBLE)
            this.findViewById<TextView>(ViewIds.offerPeriodText).setVisibility(View.INVISIBLE)
            this.findViewById<TextView>(ViewIds.unlimitedOfferText).setVisibility(View.VISIBLE)
        }

        // Both listeners are attached after the texts are set, and they do not depend on which
        // branch ran.
        this.findViewById<Button>(ViewIds.manageSubscriptionButton).setOnClickListener { view -> openSubscriptionsPage(this, view) }
        this.findViewById<Button>(ViewIds.backButton).setOnClickListener { view -> onBackClick(this, view) }

        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .dontAnimate()
            .into(findViewById<ImageView>(ViewIds.subscriptionBagImage))
    }

    private fun openSubscriptionsPage(activity: Activity_Subscription, view: View) {
        // The generic VIEW action with the Play Store web address lets the system choose which app
        // opens the subscriptions page.
        val browse = Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions"))
        activity.startActivity(browse)
    }

    private fun onBackClick(activity: Activity_Subscription, view: View) {
        val blink = AnimationUtils.loadAnimation(activity, R.anim.blink)
        // The blink plays on the back icon image, not on the button that was clicked.
        activity.findViewById<ImageView>(ViewIds.backIcon).startAnimation(blink)
        activity.onBackPressed()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_subscription)
        // setupSubscriptionUi looks up every view by id, so it must run after setContentView.
        setupSubscriptionUi()
    }
}
