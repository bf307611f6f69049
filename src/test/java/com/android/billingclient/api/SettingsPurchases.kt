package com.android.billingclient.api

/** Makes the billing stand-in "paid" for the settings tests: Play then owns these subscriptions. */
object SettingsPurchases {
    fun own(vararg products: String) {
        BillingClient.ownedForTests.clear()
        products.forEach { BillingClient.ownedForTests.add(Purchase(it, "token-$it", System.currentTimeMillis())) }
    }
}
