package com.jalranix.app_fr.Activity.Start

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import app.progress.Settings

/**
 * [PurchaseQueryListener] handles the response from an asynchronous query for active user purchases.
 *
 * This listener evaluates the list of restored purchases to determine if the user possesses
 * a valid active subscription. If no active purchases are found, it revokes local premium
 * status; otherwise, it activates the subscription flag in the local settings.
 *
 * @property activity The context for accessing the [Settings] instance.
 */
class PurchaseQueryListener(
    private val activity: StartActivity
) : com.android.billingclient.api.PurchasesResponseListener {

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
        // A failed query changes nothing, so an error never revokes premium status.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Any returned subscription purchase counts as active; its state and product are not
            // checked.
            if (purchasesList.size == 0) {
                Settings.getInstance(activity).clearSubscription()
            } else {
                Settings.getInstance(activity).setSubscription()
            }
        }
    }
}
