// Stand-in for Play Billing (com.android.billingclient.api), which no registry serves: it answers "unpaid"
// (see BillingClient). Only the members the app calls.
package com.android.billingclient.api;

public class QueryPurchasesParams {
  private QueryPurchasesParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    public Builder setProductType(String productType) {
      return this;
    }

    public QueryPurchasesParams build() {
      return new QueryPurchasesParams();
    }
  }
}
