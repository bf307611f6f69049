/*
 * Shows a full-screen offer popup for a subscription and drives a Play Billing purchase from it.
 * Tapping the offer sets offerName, logs the click, and builds a billing client; once connected,
 * it queries that subscription and launches the purchase flow. The result returns through
 * onPurchasesUpdated, which acknowledges, saves and reports a purchase before showing a success
 * popup. Every popup is inflated into the single container found through getCachedView, and error
 * or cancel messages lead back to the offer popup when dismissed.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.billing.ViewIds
import app.progress.AnalyticsLogger
import app.progress.DebugLog
import app.progress.getSettings
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import base.BaseActivity
import app.model.UserAccount as UserProgress
import java.util.Locale

/**
 * Acts as its own PurchasesUpdatedListener, so purchase results from every billing client it
 * builds arrive in onPurchasesUpdated.
 */
class Activity_Ad : BaseActivity(), PurchasesUpdatedListener {

    /**
     * Assigned anew on each startBillingConnection call; onPurchasesUpdated uses it to
     * acknowledge, and that callback only comes from a client built there.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Views from the activity layout keyed by id, filled lazily by getCachedView; ids with no
     * matching view are never stored.
     */
    val viewCache: MutableMap<Int,View> = mutableMapOf()

    /**
     * Subscription id sent to the billing query and to analytics; it stays empty until the offer
     * layout is tapped, which sets it before any billing call.
     */
    private var offerName = ""
    /**
     * Replaced in onCreate with saved progress; all three analytics events read its doneKms and
     * curLevelIndex.
     */
    private var progress = UserProgress()

    private fun openMainActivity() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing after the start keeps this screen off the back stack, and the fade pair
        // replaces the default transition.
        finish()
    }

    /**
     * Asks for details of the one subscription named by offerName and launches a purchase flow for
     * each detail returned; the outcome of that flow arrives in onPurchasesUpdated, not here.
     */
    private fun querySubscriptions() {
        val skuList = arrayListOf<String>(
            offerName
        )
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        billingClient.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        val billingFlowParams =
                            BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                        billingClient.launchBillingFlow(this@Activity_Ad, billingFlowParams)
                    }
                } else {
                    // A non-OK response or a null list shows a French error with the billing debug
                    // text; dismissing it rebuilds the offer popup.
                    showMessagePopup("L'achat n'a pas abouti. Code erreur : ${billingResult.debugMessage}. N'hésitez pas à nous contacter: hello@app.example")
                }
            }
        });
    }

    /**
     * Each analytics helper builds its own logger and swallows any exception, so logging cannot
     * interrupt the purchase or navigation path.
     */
    private fun logClickOfferEvent() {
        try {
            val analyticsLogger = AnalyticsLogger(applicationContext)
            val params = Bundle().apply {
                putString("offer_name", offerName)
                putInt("done_kms", progress.doneKms)
                putInt("cur_unit_index", progress.curLevelIndex)
            }
            analyticsLogger.logEvent("click_offer", params)
        } catch (e: Exception) {
            // Analytics errors are ignored
        }
    }

    /**
     * Called once per purchased item in onPurchasesUpdated, after that purchase has been saved.
     */
    private fun logSubscriptionSuccess() {
        try {
            val analyticsLogger = AnalyticsLogger(applicationContext)
            val params = Bundle().apply {
                putString("offer_name", offerName)
                putInt("done_kms", progress.doneKms)
                putInt("cur_unit_index", progress.curLevelIndex)
            }
            analyticsLogger.logEvent("subscription_success", params)
        } catch (e: Exception) {
            // Analytics errors are ignored
        }
    }

    /**
     * Sends only progress fields, since no offer has been chosen when the screen opens.
     */
    private fun logSeeOffers() {
        try {
            val analyticsLogger = AnalyticsLogger(applicationContext)
            val params = Bundle().apply {
                putInt("done_kms", progress.doneKms)
                putInt("cur_unit_index", progress.curLevelIndex)
            }
            analyticsLogger.logEvent("see_offers", params)
        } catch (e: Exception) {
            // Analytics errors are ignored
        }
    }

    /**
     * Builds a fresh client with this activity as purchase listener each time the offer is tapped.
     * The query runs at once if the client reports ready, otherwise only after setup finishes with
     * OK.
     */
    private fun startBillingConnection() {
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        if (billingClient.isReady) {
            DebugLog.log(this, "FOLLOW - billing client is ready")
            querySubscriptions()
        } else {
            DebugLog.log(this, "FOLLOW - billing client is NOT ready")
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        DebugLog.log(this, "FOLLOW - onbillingsetupfinished - response code ok")
                        querySubscriptions()
                    } else {
                        // Any other setup code, like a later disconnect, is only logged: no query
                        // runs and no message is shown.
                        DebugLog.log(this, "FOLLOW - onbillingsetupfinished - response code NOT ok")
                    }
                }

                override fun onBillingServiceDisconnected() {
                    DebugLog.log(this, "FOLLOW - onBillingServiceDisconnected")
                }
            })
        }
    }

    /**
     * The container is passed only for layout params; its content is then replaced by this view
     * and faded in. Widgets inside are found on the inflated view, not through the cache, because
     * each popup builds new ones.
     */
    private fun showAdPopup() {
        val inflater: LayoutInflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_ad, getCachedView(ViewIds.popupContainer) as FrameLayout, false)

        // This button only plays the blink animation and triggers nothing else.
        view.findViewById<Button>(ViewIds.blinkButton).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        }

        view.findViewById<Button>(ViewIds.skipButton).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            openMainActivity()
        }

        view.findViewById<LinearLayout>(ViewIds.offerLayout).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            // offerName must be set before startBillingConnection, because both the click event
            // and the subscription query read it.
            offerName = "no_ads_2"
            logClickOfferEvent()
            startBillingConnection()
        }

        (getCachedView(ViewIds.popupContainer) as FrameLayout).removeAllViews()
        (getCachedView(ViewIds.popupContainer) as FrameLayout).addView(view)
        (getCachedView(ViewIds.popupContainer) as FrameLayout).visibility = View.VISIBLE
        val inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        (getCachedView(ViewIds.popupContainer) as FrameLayout).startAnimation(inAnimation)
    }

    /**
     * Uses the same container handling as showAdPopup; its continue button is the only way onward
     * and leads to the main activity.
     */
    private fun showBillingSuccessPopup() {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_billing_success, getCachedView(ViewIds.popupContainer) as FrameLayout, false)

        view.findViewById<Button>(ViewIds.blinkButton).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        }

        view.findViewById<Button>(ViewIds.continueButton).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
            openMainActivity()
        }

        (getCachedView(ViewIds.popupContainer) as FrameLayout).removeAllViews()
        (getCachedView(ViewIds.popupContainer) as FrameLayout).addView(view)
        (getCachedView(ViewIds.popupContainer) as FrameLayout).visibility = View.VISIBLE
        val inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        (getCachedView(ViewIds.popupContainer) as FrameLayout).startAnimation(inAnimation)
    }

    /**
     * Adds the message without clearing the container first, so it sits over any popup already
     * shown. The OK button and the background both clear everything and rebuild the offer popup.
     */
    private fun showMessagePopup(msg: String) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_ok, getCachedView(ViewIds.popupContainer) as FrameLayout, false)
        // capitalize raises only the first character, so "achat annulé." becomes "Achat annulé.".
        view.findViewById<TextView>(ViewIds.messageText).text = msg.capitalize(Locale.ROOT)
        view.findViewById<TextView>(ViewIds.popupTitleText).text = "Information".uppercase(Locale.getDefault())
        // Loads the local bag drawable into the icon without Glide's default fade.
        Glide
            .with(applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into(view.findViewById<ImageView>(ViewIds.iconImage))

        view.findViewById<TextView>(ViewIds.okButton).setOnClickListener {
            (getCachedView(ViewIds.popupContainer) as FrameLayout).removeAllViews()
            (getCachedView(ViewIds.popupContainer) as FrameLayout).visibility = View.GONE
            showAdPopup()
        }
        view.findViewById<FrameLayout>(ViewIds.popupBackground).setOnClickListener {
            (getCachedView(ViewIds.popupContainer) as FrameLayout).removeAllViews()
            (getCachedView(ViewIds.popupContainer) as FrameLayout).visibility = View.GONE
            showAdPopup()
        }
        (getCachedView(ViewIds.popupContainer) as FrameLayout).addView(view)
        (getCachedView(ViewIds.popupContainer) as FrameLayout).visibility = View.VISIBLE
        val inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        (getCachedView(ViewIds.popupContainer) as FrameLayout).startAnimation(inAnimation)
    }

    /**
     * Progress must be loaded before logSeeOffers, so the event carries saved values rather than
     * the defaults of a new UserProgress.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)

        // RETRIEVE PROGRESS
        progress = getSettings(this).getUserProgress()

        // SHOW AD POPUP
        showAdPopup()

        logSeeOffers()
    }

    /**
     * Only items in PURCHASED state are handled; any other state in an OK result is skipped
     * without a message.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledgement runs asynchronously. The purchase is saved, logged and the
                    // success popup shown without waiting for it, and only a successful
                    // acknowledgement is logged.
                    if (!purchase.isAcknowledged) {
                        val params =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        billingClient.acknowledgePurchase(params) { acknowledgeBillingResult ->
                            if (acknowledgeBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                DebugLog.log(this, "FOLLOW - purchase acknowledged successfully")
                            }
                        }

                    }
                    // Each purchased item saves, logs and rebuilds the success popup, so with
                    // several items the last one's popup stays visible.
                    val settings = getSettings(this)
                    settings.savePurchase(purchase)
                    logSubscriptionSuccess()
                    showBillingSuccessPopup()
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancel gets a short French message, and dismissing it returns to the offer.
            showMessagePopup("Achat annulé.")
        } else {
            // Any other code, including OK with a null purchase list, shows the French error with
            // the billing debug text.
            showMessagePopup("L'achat n'a pas été validé. Code erreur : ${billingResult.debugMessage}. Si besoin, contactez-nous : hello@app.example")
        }
    }

    // Looks up a view by id, caching it for later calls
    fun getCachedView(viewId: Int): View? {
        // A hit skips findViewById, and because the content view is set once in onCreate, cached
        // views stay attached. A null lookup is returned but not stored, so a missing id is
        // searched again on every call.
        val cachedView = viewCache[viewId]
        return if (cachedView != null) {
            cachedView
        } else {
            val freshView = findViewById<View>(viewId)
            if (freshView != null) viewCache[viewId] = freshView
            freshView
        }
    }
}
