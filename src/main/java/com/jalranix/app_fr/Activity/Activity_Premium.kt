/*
 * Shows a subscription screen with a three-page offer carousel, a monthly and a yearly offer tile,
 * and a close button. On creation it connects a Play Billing client. Once the client is ready it
 * queries both subscription products, stores the returned details and shows their prices. Tapping
 * a tile logs the choice and launches the billing flow with the stored details. The result arrives
 * in onPurchasesUpdated, which acknowledges, records and confirms purchases, or shows a
 * dismissible popup; the continue and close buttons both open the main activity and finish this
 * one.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import app.billing.ViewIds
import base.BaseActivity
import app.fragments.TutorialPageFragment as OfferPageFragment
import java.util.Locale
import app.model.UserAccount
import app.progress.AnalyticsLogger
import app.progress.AppSettings
import app.progress.DebugLog

/**
 * The activity passes itself to the billing client as its purchases listener, so every purchase
 * outcome from launchPurchaseFlow comes back to onPurchasesUpdated here.
 */
class Activity_Premium : BaseActivity(), PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient
    private var pagerAdapter: PagerAdapter? = null
    /**
     * These three fields cache the carousel fragments, so the adapter hands back the same instance
     * each time it asks for a position.
     */
    private var offerPage1: OfferPageFragment? = null
    private var offerPage2: OfferPageFragment? = null
    private var offerPage3: OfferPageFragment? = null
    /**
     * The adapter reports this count. onPageSelected handles positions 0 to 2, one for each of the
     * three dot views.
     */
    private val pageCount: Int = 3
    /**
     * updatePrices assigns this field and productDetailsSub12 when the matching product id comes
     * back. The monthly and yearly tile handlers read them.
     */
    private lateinit var productDetailsSub3: ProductDetails
    private lateinit var productDetailsSub12: ProductDetails

    private val initialDelayMillis = 4000L // 4 seconds
    private val animationDelayMillis = 4000L // 4 seconds

    /**
     * Each tile click sets this before logging. logSubscriptionSuccess reads it again, so a
     * success event carries the offer tapped last.
     */
    private var offerName: String = ""
    /**
     * This is loaded once in onCreate. All three analytics events copy doneKms and levelCount from
     * it.
     */
    private var userProgress: UserAccount = UserAccount()

    /**
     * These ids serve three purposes: the product query, matching the returned details in
     * updatePrices, and the offerName that analytics receives.
     */
    private val monthlySubscriptionId = "monthly_sub_2"
    private val yearlySubscriptionId = "yearly_sub_2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        // Retrieve the user progress.
        userProgress = AppSettings.getInstance(this).getUserProgress()

        // Billing starts first so the price query can run while the rest of the screen is set up.
        // The confirmation layout is hidden before any purchase can reveal it.
        setupBillingClient()
        hideOffersLayout()
        setupClickListeners()
        setupOfferPager()

        logSeeOffers()
    }

    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this@Activity_Premium)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // A client built just above has normally not connected yet, so the usual path is
        // startConnection. Both paths end in queryProductDetails.
        if (billingClient.isReady) {
            queryProductDetails()
        } else {
            // Connect to the billing client.
            billingClient.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // On any non-OK setup code nothing is queried, and the price texts keep
                        // whatever the layout shows.
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            queryProductDetails()
                        }
                    }
                    override fun onBillingServiceDisconnected() {
                    }
                }
            )
        }
    }

    private fun hideOffersLayout() {
        // INVISIBLE keeps the layout's space in the hierarchy, unlike GONE. showOffersLayout later
        // turns it VISIBLE.
        val viewOffers = findViewById<ConstraintLayout>(ViewIds.purchaseDoneLayout)
        viewOffers.visibility = View.INVISIBLE
    }

    private fun setupClickListeners() {
        findViewById<ConstraintLayout>(ViewIds.monthlyOfferLayout)
            .setOnClickListener { v: View -> this.onMonthlyClick(v) }
        findViewById<ConstraintLayout>(ViewIds.yearlyOfferLayout)
            .setOnClickListener { v: View -> this.onYearlyClick(v) }
        findViewById<Button>(ViewIds.closeButton)
            .setOnClickListener { v: View -> this.onCloseClick(v) }
    }

    private fun setupOfferPager() {
        // Setup the viewpager to slide and display the offers.
        pagerAdapter = OfferPagerAdapter(this.supportFragmentManager)
        // The pager pulls its pages from OfferPagerAdapter, which builds each offer fragment once
        // and then reuses it.
        findViewById<ViewPager>(ViewIds.offerPager).setAdapter(pagerAdapter)
        findViewById<ViewPager>(ViewIds.offerPager)
            .setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // Do nothing here
                }

                // Exactly one dot is marked active per page. For example, selecting position 1
                // makes dot 2 active and dots 1 and 3 inactive.
                override fun onPageSelected(position: Int) {
                    when (position) {
                        0 -> {
                            findViewById<FrameLayout>(ViewIds.offerDot1).setBackgroundResource(R.drawable.offer_dot_active)
                            findViewById<FrameLayout>(ViewIds.offerDot2).setBackgroundResource(R.drawable.offer_dot_inactive)
                            findViewById<FrameLayout>(ViewIds.offerDot3).setBackgroundResource(R.drawable.offer_dot_inactive)
                        }

                        1 -> {
                            findViewById<FrameLayout>(ViewIds.offerDot1).setBackgroundResource(R.drawable.offer_dot_inactive)
                            findViewById<FrameLayout>(ViewIds.offerDot2).setBackgroundResource(R.drawable.offer_dot_active)
                            findViewById<FrameLayout>(ViewIds.offerDot3).setBackgroundResource(R.drawable.offer_dot_inactive)
                        }

                        2 -> {
                            findViewById<FrameLayout>(ViewIds.offerDot1).setBackgroundResource(R.drawable.offer_dot_inactive)
                            findViewById<FrameLayout>(ViewIds.offerDot2).setBackgroundResource(R.drawable.offer_dot_inactive)
                            findViewById<FrameLayout>(ViewIds.offerDot3).setBackgroundResource(R.drawable.offer_dot_active)
                        }
                    }
                }
                override fun onPageScrollStateChanged(state: Int) {
                }
            })
    }

    private fun showOffersLayout() {
        // The continue listener is attached only when the confirmation layout is revealed, so the
        // button does nothing before a purchase. Repeated calls replace the listener rather than
        // adding another.
        findViewById<Button>(ViewIds.continueButton).setOnClickListener { v: View ->
            this.onContinueClick(v) }
        findViewById<ConstraintLayout>(ViewIds.purchaseDoneLayout).visibility = View.VISIBLE
    }

    private fun goToMainActivity() {
        val toLearningActivity = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(toLearningActivity)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun showInfoPopup(message: String) {
        val inflater = layoutInflater
        // The container is passed as parent only for layout params (attachToRoot is false). The
        // view is added explicitly further down.
        val viewPopupOk: View = inflater.inflate(R.layout.popup_ok,
            findViewById<FrameLayout>(ViewIds.popupContainer), false)
        (viewPopupOk.findViewById<View?>(ViewIds.popupMessageText) as TextView).text =
            message.capitalize(Locale.ROOT)
        (viewPopupOk.findViewById<View?>(ViewIds.popupTitleText) as TextView).text =
            "Information".uppercase(Locale.getDefault())

        // Glide loads the bag drawable into the popup's image view, cropped to fill and without a
        // crossfade.
        Glide.with(applicationContext).load(R.drawable.bag)
                    .centerCrop()
                    .dontAnimate()
                    .into((viewPopupOk.findViewById<View?>(ViewIds.popupImage) as ImageView))

        viewPopupOk.findViewById<TextView>(ViewIds.popupOkButton).setOnClickListener { v: View ->
            this.onPopupOkClick(v)
        }
        // Close popup when clicking outside popup.
        viewPopupOk.findViewById<FrameLayout>(ViewIds.popupBackground).setOnClickListener { v: View ->
            this.onPopupCloseClick(v)
        }

        // Every call adds another popup view to the container. Both dismiss handlers call
        // removeAllViews, so all stacked popups close together.
        findViewById<FrameLayout>(ViewIds.popupContainer).addView(viewPopupOk)
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility =
            View.VISIBLE

        //StartFadeInAnimation
        val animIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(ViewIds.popupContainer)
            .startAnimation(animIn)
    }

    ////////////////////////
    // INTERACTION EVENTS //
    ////////////////////////

    private fun onCloseClick(view: View) {
        // The blink animation starts, but goToMainActivity finishes this activity straight away.
        val btn_animation = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<ImageView>(ViewIds.closeIcon).startAnimation(btn_animation)

        goToMainActivity()
    }

    private fun onContinueClick(view: View) {
        val btn_animation = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<Button>(ViewIds.continueButton).startAnimation(btn_animation)

        goToMainActivity()
    }

    private fun onMonthlyClick(view: View) {
        val btn_animation = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<ConstraintLayout>(ViewIds.monthlyOfferLayout).startAnimation(btn_animation)

        // The offer name is set before logClickOffer so that the click event names this offer.
        this.offerName = monthlySubscriptionId
        logClickOffer()

        // updatePrices stores the monthly product's details in productDetailsSub3, and this hands
        // them to the billing flow.
        launchPurchaseFlow(productDetailsSub3)
    }

    private fun onYearlyClick(view: View) {
        val btn_animation = AnimationUtils.loadAnimation(this, R.anim.blink)
        findViewById<ConstraintLayout>(ViewIds.yearlyOfferLayout).startAnimation(btn_animation)

        this.offerName = yearlySubscriptionId
        logClickOffer()

        launchPurchaseFlow(productDetailsSub12)
    }

    private fun onPopupOkClick(view: View) {
        // This does the same as onPopupCloseClick. Either one removes every popup and hides the
        // container.
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility =
            View.GONE
    }

    private fun onPopupCloseClick(view: View) {
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility =
            View.GONE
    }

    /////////////////////
    /// Launch billing /
    ///////////////////

    private fun queryProductDetails() {
        // Both products are requested as SUBS in a single query, so one callback delivers the
        // details for both.
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(monthlySubscriptionId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(yearlySubscriptionId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            )
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // The billing library runs this callback itself, possibly off the main thread. That is why
        // the result is later re-posted to the main looper.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) {
                billingResult: BillingResult,
                productDetailsList: List<ProductDetails> ->
            onProductDetailsResult(billingResult, productDetailsList)
        }
    }

    private fun onProductDetailsResult(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        // On a failed query the only trace is the debug log, and the prices are not updated.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            onProductDetailsReceived(productDetailsList)
        } else {
            DebugLog.log(
                this,
                "!!!Error getting available Products to buy: " +
                        billingResult.responseCode + " " + billingResult.debugMessage
            )
        }
    }

    //Update connected Texts
    private fun onProductDetailsReceived(productDetailsList: List<ProductDetails>) {
        // Posting to the main looper makes the view lookups and text updates in updatePrices run
        // on the UI thread, whatever thread delivered the result.
        Handler(Looper.getMainLooper()).post {
            // Now that all product details are received, ensure UI updates are posted to the UI thread
            updatePrices(productDetailsList)
        }
    }

    private fun updatePrices(productDetailsList: List<ProductDetails>) {
        // Each returned product is matched by id. Ids other than the two subscription ids fall
        // through the when without effect.
        for (productDetails in productDetailsList) {
            DebugLog.log(this, "FOLLOW - new product - product id " + productDetails.productId)

            when(productDetails.productId) {
                monthlySubscriptionId -> {
                    productDetailsSub3 = productDetails
                    // The price shown is the first pricing phase of the first offer. If that offer
                    // begins with an introductory phase, the introductory price appears here
                    // rather than the recurring one.
                    findViewById<TextView>(ViewIds.monthlyPriceText).text = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.formattedPrice.toString()
                }
                yearlySubscriptionId -> {
                    productDetailsSub12 = productDetails

                    findViewById<TextView>(ViewIds.yearlyPriceText).text = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.formattedPrice.toString()
                }
            }
        }
    }


    private fun launchPurchaseFlow(productDetails: ProductDetails) {
        // offerToken is the token that represents the offer you want to buy.
        val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken!!)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow.
        // The result of this call will be asynchronously returned in onPurchasesUpdated().
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /////////////////////
    /// Acknowledgement /
    ///////////////////

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // A response of OK with a null purchase list fails this test and is not USER_CANCELED, so
        // it reaches the generic error popup in the last branch.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Purchases in any other state, such as PENDING, are skipped entirely: they get no
                // acknowledgment, no record and no confirmation layout.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Already-acknowledged purchases skip this call. Acknowledgment is
                    // asynchronous, and the recording and confirmation below do not wait for its
                    // result.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams)
                        { billingResult -> this.onAcknowledgeResult(billingResult) }
                    }

                    // Record the subscription.
                    AppSettings.getInstance(this).recordPurchase(purchase)

                    // This runs once per purchased item in the list, so a list with two purchased
                    // items logs two success events.
                    logSubscriptionSuccess()

                    // The confirmation layout is revealed on top of the offers; its continue
                    // button leads to the main activity.
                    showOffersLayout()
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle user canceled the purchase
            showInfoPopup("Achat annulé.")
        } else {
            // Handle any other error codes.
            showInfoPopup("L'achat n'a pas été validé. Code erreur : " +
                    billingResult.debugMessage + ". Si besoin, contactez-nous : contact@support.example")
        }
    }

    private fun onAcknowledgeResult(billingResult: BillingResult) {
        // Non-OK acknowledgment results produce no log or message.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            DebugLog.log(this, "FOLLOW - purchase acknowledged successfully")
        }
    }

    //////////////
    // LOG DATA //
    //////////////

    private fun logSeeOffers() {
        // Any exception from building or sending the event is caught and ignored, so analytics can
        // never interrupt the screen.
        try {
            val analytics = AnalyticsLogger(applicationContext)

            val bundle = Bundle()
            // The user's levelCount is sent under the key cur_unit_index. The same pair of keys
            // appears in all three events.
            bundle.putInt("done_kms", userProgress.doneKms);
            bundle.putInt("cur_unit_index", userProgress.levelCount);

            analytics.logEvent("see_offers", bundle)
        } catch (e: Exception) {
        }
    }

    private fun logClickOffer() {
        try {
            // A new AnalyticsLogger is created for every event instead of being kept in a field.
            val analytics = AnalyticsLogger(applicationContext)

            val bundle = Bundle()
            bundle.putString("offer_name", this.offerName);
            bundle.putInt("done_kms", userProgress.doneKms);
            bundle.putInt("cur_unit_index", userProgress.levelCount);

            analytics.logEvent("click_offer", bundle)
        } catch (e: Exception) {
        }
    }

    private fun logSubscriptionSuccess() {
        try {
            // offerName is whichever tile was tapped last before the purchase result arrived.
            val analytics = AnalyticsLogger(applicationContext)

            val bundle = Bundle()
            bundle.putString("offer_name", this.offerName);
            bundle.putInt("done_kms", userProgress.doneKms);
            bundle.putInt("cur_unit_index", userProgress.levelCount);

            analytics.logEvent("subscription_success", bundle)
        } catch (e: Exception) {
        }
    }


    ////////////////////
    // OFFERS SLIDING //
    ////////////////////
    private inner class OfferPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        /**
         * This returns pageCount, which is 3, so the pager asks only for positions 0 to 2.
         */
        override fun getCount(): Int {
            return pageCount
        }

        /**
         * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for a
         * position. The cached fields still make any repeated call return the existing instance.
         * newInstance receives a 1-based page number, so position 0 becomes page 1.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    if (null == offerPage1) {
                        val title1 = getString(R.string.premium_offer1_title)
                        val description1 = getString(R.string.premium_offer1_description)
                        offerPage1 = OfferPageFragment.newInstance(1, title1, description1)
                    }
                    return offerPage1 as OfferPageFragment
                }
                1 -> {
                    if (null == offerPage2) {
                        val title2 = getString(R.string.premium_offer2_title)
                        val description2 = getString(R.string.premium_offer2_description)
                        offerPage2 = OfferPageFragment.newInstance(2, title2, description2)
                    }
                    return offerPage2 as OfferPageFragment
                }
                else -> {
                    // The else branch serves position 2, and also any position outside 0 and 1.
                    if (null == offerPage3) {
                        val title3 = getString(R.string.premium_offer3_title)
                        val description3 = getString(R.string.premium_offer3_description)
                        offerPage3 = OfferPageFragment.newInstance(3, title3, description3)
                    }
                    return offerPage3 as OfferPageFragment
                }
            }
        }
    }
}
