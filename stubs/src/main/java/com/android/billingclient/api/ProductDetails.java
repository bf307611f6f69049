// Stand-in for Play Billing (com.android.billingclient.api), which no registry serves: it answers "unpaid"
// (see BillingClient). Only the members the app calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Details for any product id: one offer with one pricing phase at a placeholder price. */
public class ProductDetails {
  private final String productId;
  private final List<SubscriptionOfferDetails> offers;

  ProductDetails(String productId) {
    this.productId = productId;
    this.offers = Collections.singletonList(new SubscriptionOfferDetails(productId + ":offer"));
  }

  public String getProductId() {
    return productId;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return offers;
  }

  public static class SubscriptionOfferDetails {
    private final String offerToken;
    private final PricingPhases pricingPhases = new PricingPhases();

    SubscriptionOfferDetails(String offerToken) {
      this.offerToken = offerToken;
    }

    public String getOfferToken() {
      return offerToken;
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static class PricingPhases {
    private final List<PricingPhase> list = Collections.singletonList(new PricingPhase());

    public List<PricingPhase> getPricingPhaseList() {
      return list;
    }
  }

  public static class PricingPhase {
    public String getFormattedPrice() {
      return "4,99 €";
    }

    public long getPriceAmountMicros() {
      return 4_990_000L;
    }

    public String getPriceCurrencyCode() {
      return "EUR";
    }
  }
}
