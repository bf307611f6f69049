/*
 * Presents a subscription offer screen and runs a Google Play Billing purchase for it. onCreate
 * loads the stored user account, shows the purchase layout and wires the buttons. Tapping the
 * yearly button sets offerName, builds and connects a BillingClient, queries that SKU's details
 * and launches the billing flow. The library then calls onPurchasesUpdated, which acknowledges new
 * purchases, saves them to settings, logs analytics and reveals the after-purchase layout; errors
 * and cancellations appear in an inflated popup. offerName is shared state that must be set before
 * connectBillingClient runs, so the query and the analytics see the chosen plan.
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
import androidx.constraintlayout.widget.ConstraintLayout
import app.billing.ViewIds
import app.model.UserAccount
import app.progress.AnalyticsLogger
import app.progress.DebugLog
import app.progress.getSettings
import base.BaseActivity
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
import java.util.Locale

/**
 * Registered as the billing client's listener in connectBillingClient, so results of any flow
 * launched here arrive in onPurchasesUpdated.
 */
class Activity_Premium_2 : BaseActivity(), PurchasesUpdatedListener {
    /**
     * Assigned only in connectBillingClient; launchPurchaseFlow and onPurchasesUpdated read it, so
     * they depend on a button tap having built it first.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Replaced in onCreate by the stored account; its kms and level counts go into every analytics
     * event.
     */
    private var progress = UserAccount()
    /**
     * Empty until the yearly button is tapped; it is then both the single SKU queried and the
     * offer_name sent to analytics.
     */
    private var offerName = ""

    /**
     * Finishes this screen after starting the main one, so back navigation does not return to the
     * offer.
     */
    private fun openMainActivity() {
        startActivity(Intent(this, Activity_Main_Minimal::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun launchPurchaseFlow() {
        // A one-element list holding the chosen SKU, because setSkusList takes a list.
        val skuList = arrayOf(offerName).toCollection(ArrayList())

        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(skuList)
            .setType("subs")
            .build()

        billingClient.querySkuDetailsAsync(params,
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult, mutableList: MutableList<SkuDetails>?) {
                    // Code 0 is the library's OK code; with a list present, one billing flow is
                    // launched per returned SKU, normally just the one queried. An OK result with
                    // an empty list launches nothing and shows no popup.
                    if (billingResult.responseCode == 0 && mutableList != null) {
                        for (skuDetails in mutableList) {
                            val purchaseParams =
                                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                            billingClient.launchBillingFlow(this@Activity_Premium_2, purchaseParams)
                        }
                    }
                    else {
                        // Reached on a non-OK code or a null list; the library's debug message is
                        // embedded so the user can quote it to support.
                        showPopup("L'achat n'a pas abouti. Code erreur : ${billingResult.debugMessage}." +
                                " N\'hésitez pas à nous contacter: hello@company.example")
                    }
                }
            })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Each purchase in the batch is handled on its own; purchases in any state other than
        // PURCHASED, such as pending ones, are skipped without feedback.
        if (billingResult.responseCode == 0 && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                    // check acknowledge
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                        // Acknowledgement is asynchronous; the saving and UI updates below run
                        // without waiting for its result.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                            onPurchaseAcknowledged(billingResult)
                        }
                    }

                    // store the purchase in the settings
                    getSettings(this).savePurchase(purchase = purchase)

                    logSubscriptionSuccessEvent()
                    showAfterPurchase()
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            showPopup("Achat annulé.")
        } else {
            // Handle any other error codes.
            showPopup("L'achat n'a pas été validé. Code erreur : ${billingResult.debugMessage}." +
                            " Si besoin, contactez-nous : hello@company.example")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_2)

        progress = getSettings(this).getUserAccount()

        showPurchaseContent()
        bindClickListeners()

        logSeeOffersEvent()
    }

    private fun showPurchaseContent() {
        // show the purchase content and hide the afterpurchase content
        findViewById<ConstraintLayout>(ViewIds.afterPurchaseLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.purchaseLayout).visibility = View.VISIBLE
    }

    private fun bindClickListeners() {
        // buy button and close
        findViewById<Button>(ViewIds.yearlyButton).setOnClickListener {
            onYearlyPlanClicked(it)
        }
        findViewById<Button>(ViewIds.closeButton).setOnClickListener { onCloseClicked(it) }
    }

    /**
     * Blinks the button, picks the yearly SKU, logs the click, then starts billing; logging and
     * the SKU query both read offerName, so it is assigned first.
     */
    private fun onYearlyPlanClicked(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        offerName = "yearly_sub_2"
        logClickOfferEvent()
        connectBillingClient()
    }

    private fun onCloseClicked(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
        openMainActivity()
    }

    /**
     * The continue button gets its listener only here, once a purchase has been recorded.
     */
    private fun showAfterPurchase() {
        findViewById<Button>(ViewIds.continueButton).setOnClickListener { onContinueClicked(it) }
        findViewById<ConstraintLayout>(ViewIds.afterPurchaseLayout).visibility = View.VISIBLE
    }

    private fun onContinueClicked(view: View) {
        val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<Button>(ViewIds.continueButton).startAnimation(anim)
        openMainActivity()
    }

    /**
     * Inflates popup_ok against the popup container without attaching it, fills in the text and
     * image, wires both dismiss paths, then adds it to the container and fades it in.
     */
    private fun showPopup(message: String) {
        val layoutInflater = layoutInflater
        val popupRoot = layoutInflater.inflate(
            R.layout.popup_ok,
            findViewById<FrameLayout>(ViewIds.popupContainer), false
        )
        // set message
        val titleView = popupRoot.findViewById<TextView>(ViewIds.popupMessage)
        // capitalize with Locale.ROOT uppercases only the first character, e.g. "achat annulé."
        // becomes "Achat annulé.".
        titleView.text = message.capitalize(Locale.ROOT)

        // set header
        val headerView = popupRoot.findViewById<TextView>(ViewIds.popupTitle)
        headerView.text = "Information".uppercase(Locale.getDefault())
        // load the popup image
        val imgView = popupRoot.findViewById<ImageView>(ViewIds.popupImage)

        // Glide is given the application context, so the image load is not tied to this activity's
        // lifecycle.
        Glide.with(applicationContext).load(R.drawable.bag).centerCrop().dontAnimate().into(imgView)

        // set the OK button click
        val btn = popupRoot.findViewById<TextView>(ViewIds.popupOkButton)
        btn.setOnClickListener {
            dismissPopup(popupRoot)
        }

        // set close click
        val container = popupRoot.findViewById<FrameLayout>(ViewIds.popupBackground)
        // Tapping the background closes the popup the same way the OK button does.
        container.setOnClickListener {
            dismissPopupOnAction(popupRoot)
        }

        // add to layout
        findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupRoot)
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE

        // animate in
        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)

        findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(anim)
    }

    /**
     * Removes every child of the container, not just the given view, so any stacked popups close
     * together before the container is hidden.
     */
    private fun dismissPopup(view: View) {
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
    }

    private fun dismissPopupOnAction(view: View) {
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
    }

    /**
     * Any analytics exception is swallowed, so logging cannot interrupt the click or purchase
     * path.
     */
    private fun logClickOfferEvent() {
        try{
            val analytics = AnalyticsLogger(applicationContext)
            val params = Bundle()
            params.putString("offer_name", offerName)
            params.putInt("done_kms", progress.getDoneKms())
            params.putInt("cur_unit_index", progress.getLevelCount())
            analytics.logEvent("click_offer", params)
        } catch (_: Exception) {}
    }

    private fun logSubscriptionSuccessEvent() {
        try{
            val analytics = AnalyticsLogger(applicationContext)
            val params = Bundle()
            params.putString("offer_name", offerName)
            params.putInt("done_kms", progress.getDoneKms())
            params.putInt("cur_unit_index", progress.getLevelCount())
            analytics.logEvent("subscription_success", params)
        } catch (_: Exception) {}
    }

    /**
     * Unlike the other two events it carries no offer_name, since no plan has been chosen when the
     * screen opens.
     */
    private fun logSeeOffersEvent() {
        try{
            val analytics = AnalyticsLogger(applicationContext)
            val params = Bundle()
            params.putInt("done_kms", progress.getDoneKms())
            params.putInt("cur_unit_index", progress.getLevelCount())
            analytics.logEvent("see_offers", params)
        } catch (_: Exception) {}
    }

    /**
     * Builds a new client on each tap with this activity as purchase listener; the library
     * requires enablePendingPurchases before build.
     */
    private fun connectBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // A client that was just built has not connected yet, so the startConnection branch is the
        // one normally taken.
        if (billingClient.isReady) {
            launchPurchaseFlow()
        } else { // connect it
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Only an OK setup launches the flow; any other setup code ends without a
                    // popup.
                    if (billingResult.responseCode == 0) {
                        // The BillingClient is ready.
                        launchPurchaseFlow()
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Only success is logged; a failed acknowledgement leaves no trace here.
     */
    private fun onPurchaseAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode == 0) {
            DebugLog.log(this, "FOLLOW - purchase acknowledged successfully")
        }
    }
}
