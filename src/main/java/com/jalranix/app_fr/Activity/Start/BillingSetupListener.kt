package com.jalranix.app_fr.Activity.Start

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams

/**
 * [BillingSetupListener] observes the initialization phase of the billing connection.
 *
 * Following a successful billing service setup, it executes a query to verify the current status of active subscription purchases.
 */
class BillingSetupListener(
    private val billingClient: BillingClient,
    private val activity: StartActivity
) : com.android.billingclient.api.BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // A failed setup leaves the local subscription flag unchanged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val queryPurchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            billingClient.queryPurchasesAsync(queryPurchaseParams, PurchaseQueryListener(activity))
        }
    }

    /**
     * A disconnect is not retried, so no purchase query follows.
     */
    override fun onBillingServiceDisconnected() {}
}
