/*
 * Shows the three subscription plans with prices from Google Play Billing, starts a purchase when
 * a plan is tapped, and handles the result. onCreate builds the UI first and then the billing
 * client; once connected, the client queries product details. The result is posted to the main
 * thread, where the prices fill the adapter and each ProductDetails is stored in a field. A tap on
 * a plan uses the stored ProductDetails to launch the billing flow, and Play reports the outcome
 * to onPurchasesUpdated. That callback acknowledges and saves the purchase and shows premium
 * content, or shows a popup on cancel or error. View lookups go through a per-activity cache.
 */
package com.jalranix.app_fr.Activity

import app.adapters.PricingAdapter
import android.app.Activity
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale
import app.model.ProductPrice
import app.model.UserAccount
import app.progress.AnalyticsLogger
import app.progress.DebugLog
import app.progress.getSettings
import app.billing.ViewIds

/**
 * Implements PurchasesUpdatedListener because the billing client is built with setListener(this),
 * so every purchase-flow result launched here comes back to onPurchasesUpdated.
 */
class Activity_Premium_4 : BaseActivity(), PurchasesUpdatedListener {

    val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Returns the cached view for resId, or calls findViewById and caches the result when it is
     * non-null. For example, the first call for the back button searches the layout and the second
     * is served from the map. A missing id is searched again on every call, and most callers cast
     * the result with a non-null `as`.
     */
    fun findCachedView(resId: Int): View? {
        var view = viewCache[resId]
        if (view == null) {
            view = findViewById(resId)
            if (view != null) {
                viewCache[resId] = view
            }
        }
        return view
    }

    /**
     * Assigned only in the plan click listener; logSubscriptionSuccess reads it inside its try
     * block.
     */
    private lateinit var selectedSubscriptionId: String
    /**
     * These three are assigned only in buildSubscriptionItems, when a product with the matching ID
     * comes back from the query, and are read by the plan click listener.
     */
    private lateinit var productDetailsSub3: ProductDetails
    private lateinit var productDetailsSub6: ProductDetails
    private lateinit var productDetailsSub12: ProductDetails
    /**
     * Starts with an empty list and receives prices through setPricingData once the product query
     * succeeds.
     */
    private var subscriptionAdapter: PricingAdapter? = null
    /**
     * Replaced from settings in onCreate; only its level count is used, as an analytics parameter.
     */
    private var selectionState: UserAccount = UserAccount()
    private lateinit var billingClient: BillingClient

    /**
     * The layout must be set before any cached view lookup. The UI is built before billing so that
     * the adapter exists when product details are posted back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_premium_4)
        selectionState = getSettings(this).getUserAccount()

        // Check if the user can even access this activity
        if (!getSettings(this).hasAccess()) {
            // finish() only schedules closing, so the UI and billing setup below still run for
            // this instance.
            val splash = Intent(this@Activity_Premium_4, SplashActivity::class.java)
            startActivity(splash)
            finish()
        }

        // UI
        setupMainButton()
        setupSubscriptionList()

        // Billing API
        initBillingClient()
    }

    /**
     * Back is routed through returnToMain, which explicitly starts the main activity and finishes
     * this one, instead of using the default back navigation.
     */
    override fun onBackPressed() {
        returnToMain()
    }

    /**
     * On OK with a non-null list, only purchases in the PURCHASED state are handled, so pending
     * ones are skipped until a later update. USER_CANCELED gets its own message, and every other
     * code shows a generic popup.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledgement runs only once per purchase. Its result arrives
                    // asynchronously and is only logged, while saving and the UI update below
                    // proceed without waiting for it.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                            onPurchaseAcknowledged(it)
                        }
                    }

                    // Update offline save
                    getSettings(this).savePurchase(purchase)

                    // Logging and showing content run for each purchased entry, so a list with two
                    // purchased items runs them twice.
                    logSubscriptionSuccess()

                    // Close the purchase buying window and show premium content
                    showPremiumContent()
                }
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            showPopup(this.getString(R.string.premium_purchase_cancelled))

        } else {
            // Handle any other error codes.
            val txt = this.getString(R.string.certif_buy_not_validated)
            // The debug message and the numeric response code fill the resource string's format
            // arguments, in that order.
            showPopup(txt.format(billingResult.debugMessage, billingResult.responseCode))
        }
    }

    /**
     * Only the OK case writes a debug log entry; other response codes produce nothing here.
     */
    private fun onPurchaseAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            DebugLog.log(this, "FOLLOW - purchase acknowledged successfully")
        }
    }

    private fun setupMainButton() {
        (findCachedView(ViewIds.backButton) as Button).setOnClickListener {
            onMainButtonClick(it)
        }
    }

    // Button - Back to main
    private fun onMainButtonClick(view: View) {
        // The blink starts on the icon, but returnToMain finishes the activity right after, so the
        // animation may barely show.
        val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
        (findCachedView(ViewIds.backIcon) as ImageView).startAnimation(anim)
        returnToMain()
    }

    // Goto - Main Activity
    private fun returnToMain() {
        // The fade transition is applied by calling overridePendingTransition right after
        // startActivity and before finish.
        val mainAct = Intent(this@Activity_Premium_4, Activity_Main_Minimal::class.java)
        startActivity(mainAct)

        // Animation
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun setupSubscriptionList() {
        // Adapter
        subscriptionAdapter = PricingAdapter(this, ArrayList())
        subscriptionAdapter?.setClickListener(object : PricingAdapter.PlanClickListener {
            override fun onPlanSelected(subscriptionID: String) {
                // Maps the tapped ID to the ProductDetails stored by buildSubscriptionItems. These
                // three ID strings must match the ones queried in queryProductDetails and matched
                // in buildSubscriptionItems. An unknown ID launches nothing.
                when (subscriptionID) {
                    "3months_sub_nov_2022" -> launchBillingFlow(productDetailsSub3)
                    "6months_sub_nov_2022" -> launchBillingFlow(productDetailsSub6)
                    "yearly_sub_nov_2022" -> launchBillingFlow(productDetailsSub12)
                }
                // Recorded after the flow is launched, and recorded even when no branch matched.
                selectedSubscriptionId = subscriptionID
            }
        })

        // RecyclerView
        val mLayoutManager: LinearLayoutManager = LinearLayoutManager(this)
        // If the list view is not found, the adapter is never attached and no plans appear.
        findCachedView(ViewIds.subscriptionList)?.let {
            (it as RecyclerView).layoutManager = mLayoutManager
            it.setHasFixedSize(true)
            it.adapter = subscriptionAdapter
        }
    }

    /**
     * The client is built with this activity as listener. enablePendingPurchases lets purchases
     * arrive in a pending state, which onPurchasesUpdated skips until they become PURCHASED.
     */
    private fun initBillingClient() {
        // Create a new BillingClient in onCreate().
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // Get Billing connection
        if (billingClient.isReady) {
            // A freshly built client is normally not ready yet, so the startConnection branch is
            // the usual path.
            queryProductDetails()
        } else {
            // Billing : start connection
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Products are queried only after a successful setup; on any other code the
                    // plan list stays empty.
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        queryProductDetails()
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    private fun queryProductDetails() {
        // Queries three subscription-type products by ID in a single request.
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("3months_sub_nov_2022")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("6months_sub_nov_2022")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("yearly_sub_nov_2022")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )

        val params =
            QueryProductDetailsParams.newBuilder().setProductList(productList)

        // The result is handed to updateProductList, which moves the work to the main thread,
        // because this callback is not assumed to run there. Failures are only logged.
        billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
            // check billingResult
            if (billingResult.responseCode == BillingResponseCode.OK) {
                updateProductList(productDetailsList)

            } else {

                DebugLog.log(
                    this,
                    "FOLLOW - !!!Error getting available Products to buy: " + billingResult.responseCode + " " + billingResult.debugMessage
                )
            }
        }
    }

    private fun updateProductList(productDetailsList: MutableList<ProductDetails>) {
        // Posting to the main looper keeps adapter and view updates on the UI thread.
        Handler(Looper.getMainLooper()).post {
            buildSubscriptionItems(productDetailsList)
        }
    }

    /**
     * Takes the first offer of each product. With two pricing phases, the second phase is used as
     * the price shown; with one phase, that phase is used. For example, phases [trial, 4.99 EUR]
     * give priceAmount 4990000 micros, textPrice as formatted by Play, and localPrice "EUR". Any
     * other phase count logs an error and keeps 0, "" and "".
     */
    private fun buildSubscriptionItems(productDetailsList: List<ProductDetails>) {
        val mPrices = ArrayList<ProductPrice>()
        for (productDetails in productDetailsList) {
            // Get price
            var priceAmount: Long? = 0
            var textPrice: String = ""
            var localPrice: String = ""
            val subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails? =
                productDetails.subscriptionOfferDetails?.get(0)
            val pricingPhases = subscriptionOfferDetails?.pricingPhases
            val pricingPhaseList = pricingPhases?.getPricingPhaseList()
            // The !! throws if a product has no subscription offers, because the safe calls above
            // then yield a null list.
            if (pricingPhaseList!!.size == 2) {
                val pricingPhase = pricingPhaseList[1]
                localPrice = pricingPhase?.priceCurrencyCode.toString()
                textPrice = pricingPhase?.formattedPrice.toString()
                priceAmount = pricingPhase?.priceAmountMicros
            } else if (pricingPhaseList.size == 1) {
                val pricingPhase = pricingPhaseList[0]
                localPrice = pricingPhase?.priceCurrencyCode.toString()
                textPrice = pricingPhase?.formattedPrice.toString()
                priceAmount = pricingPhase?.priceAmountMicros
            } else {
                DebugLog.log(
                    this@Activity_Premium_4,
                    "FOLLOW - error not finding any pricing phase"
                )
            }

            // The safe calls can leave priceAmount null, so it is normalized to 0 before building
            // ProductPrice.
            if (priceAmount == null) {
                priceAmount = 0L
            }

            // Get details
            when (productDetails.productId) {
                "3months_sub_nov_2022" -> {
                    productDetailsSub3 = productDetails
                    mPrices.add(
                        ProductPrice(
                            priceAmount,
                            textPrice,
                            "3months_sub_nov_2022",
                            localPrice,
                            3
                        )
                    )
                }
                "6months_sub_nov_2022" -> {
                    productDetailsSub6= productDetails
                    mPrices.add(
                        ProductPrice(
                            priceAmount,
                            textPrice,
                            "6months_sub_nov_2022",
                            localPrice,
                            6
                        )
                    )
                }
                "yearly_sub_nov_2022" -> {
                    productDetailsSub12 = productDetails
                    mPrices.add(
                        ProductPrice(
                            priceAmount,
                            textPrice,
                            "yearly_sub_nov_2022",
                            localPrice,
                            12
                        )
                    )
                }
            }
        }

        // Update the prices
        subscriptionAdapter?.setPricingData(mPrices)
    }

    /**
     * Uses the first offer's token; the !! throws when the product has no offers. The returned
     * BillingResult is only kept in a local, and the purchase outcome arrives later through
     * onPurchasesUpdated.
     */
    private fun launchBillingFlow(productDetails: ProductDetails) {
        // An activity reference from which the billing flow will be launched.
        val activity: Activity = this

        // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
        val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken
        val productDetailsParamsList =
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    .setProductDetails(productDetails)
                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                    // for a list of offers that are available to the user
                    .setOfferToken(offerToken!!)
                    .build()
            )

        // Build the billing flow
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    // Popup - Show if sub is OK
    private fun showPremiumContent() {

        // Hide popup
        (findCachedView(ViewIds.popupContainer) as FrameLayout).setVisibility(View.GONE)

        // Button
        (findCachedView(ViewIds.continueButton) as Button).setOnClickListener {
            // The continue button gets its listener only here, after a successful purchase.
            onContinueClick(it)
        }

        // Show content
        (findCachedView(ViewIds.premiumContent) as ConstraintLayout).setVisibility(View.VISIBLE)
    }

    // Popup - Show if something is wrong
    private fun showPopup(txt: String) {

        // Get the View
        val viewPopup: View =
            layoutInflater.inflate(R.layout.popup_ok, findCachedView(ViewIds.popupContainer) as FrameLayout?, false)

        // Message
        viewPopup.findViewById<TextView>(ViewIds.popupMessage).text =
            txt.capitalize(Locale.ROOT)

        // Title
        viewPopup.findViewById<TextView>(ViewIds.popupTitle).text =
            this.getString(R.string.popup_title_information).uppercase(Locale.getDefault())

        // Picto
        Glide.with(this.applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into(viewPopup.findViewById<ImageView>(ViewIds.popupImage))

        // Button
        viewPopup.findViewById<TextView>(ViewIds.popupOkButton).setOnClickListener {
            // The popup is inflated with the container as parent for layout params but attached
            // only by addView below. Each call adds another popup to the container, and both this
            // button and the background listener below remove them all.
            onPopupOkClick(it)
        }

        // Background
        viewPopup.findViewById<FrameLayout>(ViewIds.popupBackground).setOnClickListener {
            onPopupCloseClick(it)
        }

        // Show popup
        (findCachedView(ViewIds.popupContainer) as FrameLayout).addView(viewPopup)
        (findCachedView(ViewIds.popupContainer) as FrameLayout).setVisibility(View.VISIBLE)

        // Animation
        val myFadeInAnimation1 = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        (findCachedView(ViewIds.popupContainer) as FrameLayout).startAnimation(myFadeInAnimation1)

    }

    /**
     * Blinks the continue button, then leaves through returnToMain, which finishes the activity
     * immediately.
     */
    private fun onContinueClick(view: View) {
        // Animation
        val animation2 = AnimationUtils.loadAnimation(this, R.anim.blink)
        (findCachedView(ViewIds.continueButton) as Button).startAnimation(animation2)

        // Goto main
        returnToMain()
    }

    /**
     * Sends a subscription_success event with the selected plan ID and the user's level count. Any
     * exception, including one from reading a never-assigned selectedSubscriptionId, is swallowed
     * so analytics cannot break purchase handling.
     */
    private fun logSubscriptionSuccess() {
        try {
            val analytics = AnalyticsLogger(applicationContext)
            val params = Bundle()
            params.putString("offer_name", selectedSubscriptionId)
            params.putInt("cur_unit_index", selectionState.getLevelCount())
            analytics.logEvent("subscription_success", params)
        } catch (e: Exception) {
        }
    }

    /**
     * Removing all children before hiding means the next popup starts from an empty container
     * instead of stacking on old ones.
     */
    private fun onPopupOkClick(view: View) {
        // Remove popup
        (findCachedView(ViewIds.popupContainer) as FrameLayout).removeAllViews()
        (findCachedView(ViewIds.popupContainer) as FrameLayout).setVisibility(
            View.GONE
        )
    }

    /**
     * Handles a tap on the popup background the same way as the OK button: it clears and hides the
     * container.
     */
    private fun onPopupCloseClick(view: View) {
        // Remove popup
        (findCachedView(ViewIds.popupContainer) as FrameLayout).removeAllViews()
        (findCachedView(ViewIds.popupContainer) as FrameLayout).setVisibility(
            View.GONE
        )
    }
}
