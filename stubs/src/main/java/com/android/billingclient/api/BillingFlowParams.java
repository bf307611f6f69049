// Stand-in for Play Billing (com.android.billingclient.api), which no registry serves: it answers "unpaid"
// (see BillingClient). Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
  final String productId;

  private BillingFlowParams(String productId) {
    this.productId = productId;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private String productId;

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
      // Keeps only the first entry's product id; Play Billing keeps the whole list.
      productId = list.get(0).productDetails.getProductId();
      return this;
    }

    public Builder setSkuDetails(SkuDetails skuDetails) {
      productId = skuDetails.sku;
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams(productId);
    }
  }

  public static class ProductDetailsParams {
    final ProductDetails productDetails;

    private ProductDetailsParams(ProductDetails productDetails) {
      this.productDetails = productDetails;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private ProductDetails productDetails;

      public Builder setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
        return this;
      }

      /**
       * The token is ignored here; Play Billing keeps it for the flow.
       */
      public Builder setOfferToken(String offerToken) {
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams(productDetails);
      }
    }
  }
}
