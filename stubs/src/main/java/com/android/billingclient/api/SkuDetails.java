// Stand-in for Play Billing (com.android.billingclient.api), which no registry serves: it answers "unpaid"
// (see BillingClient). Only the members the app calls.
package com.android.billingclient.api;

public class SkuDetails {
  final String sku;

  SkuDetails(String sku) {
    this.sku = sku;
  }
}
