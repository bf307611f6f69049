// Stand-in for Play Billing (com.android.billingclient.api), which no registry serves: it answers "unpaid"
// (see BillingClient). Only the members the app calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Made only by tests (package-private constructor), for BillingClient.ownedForTests. */
public class Purchase {
  public interface PurchaseState {
    int PURCHASED = 1;
  }

  private final String productId;
  private final String purchaseToken;
  private final long purchaseTime;
  boolean acknowledged;

  Purchase(String productId, String purchaseToken, long purchaseTime) {
    this.productId = productId;
    this.purchaseToken = purchaseToken;
    this.purchaseTime = purchaseTime;
  }

  public List<String> getProducts() {
    return Collections.singletonList(productId);
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }

  public int getPurchaseState() {
    return PurchaseState.PURCHASED;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }
}
