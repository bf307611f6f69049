package com.android.billingclient.api

/** Tests only: makes the Play Billing stand-in own a purchase of the product, so that its flow ends paid. */
object PaidForTests {
    fun own(productId: String, purchaseTime: Long = System.currentTimeMillis()) =
        Purchase(productId, "token-$productId", purchaseTime).also { BillingClient.ownedForTests.add(it) }

    fun clear() = BillingClient.ownedForTests.clear()
}
