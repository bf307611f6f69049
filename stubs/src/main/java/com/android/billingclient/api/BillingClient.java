// Stand-in for Play Billing (com.android.billingclient.api), which no registry serves: it answers "unpaid"
// (see BillingClient). Only the members the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup succeeds; no purchases are owned; product and SKU queries give details for every id asked
 * (one offer, one pricing phase, a placeholder price); a purchase flow ends USER_CANCELED;
 * acknowledge and consume succeed. Every callback is posted on the main looper.
 * Only tests make it "paid": {@link #ownedForTests} is package-private, filled from a test in this
 * package, and a flow for an owned product then ends OK with that purchase.
 */
public class BillingClient {
  public interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
  }

  public interface ProductType {
    String SUBS = "subs";
  }

  public interface SkuType {
    String SUBS = "subs";
  }

  static final List<Purchase> ownedForTests = new ArrayList<>();

  private final PurchasesUpdatedListener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener stateListener) {
    main.post(() -> {
      ready = true;
      stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    });
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    main.post(() -> responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>(ownedForTests)));
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
    List<ProductDetails> details = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) {
      details.add(new ProductDetails(product.productId));
    }
    main.post(() -> responseListener.onProductDetailsResponse(ok(), details));
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
    List<SkuDetails> details = new ArrayList<>();
    for (String sku : params.skus) {
      details.add(new SkuDetails(sku));
    }
    main.post(() -> responseListener.onSkuDetailsResponse(ok(), details));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    for (Purchase purchase : ownedForTests) {
      if (purchase.getProducts().contains(params.productId)) {
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(ok(), bought));
        return ok();
      }
    }
    BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase canceled");
    main.post(() -> listener.onPurchasesUpdated(canceled, null));
    return canceled;
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
    for (Purchase purchase : ownedForTests) {
      if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
        purchase.acknowledged = true;
      }
    }
    main.post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
    ownedForTests.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
    main.post(() -> responseListener.onConsumeResponse(ok(), params.purchaseToken));
  }

  private static BillingResult ok() {
    return new BillingResult(BillingResponseCode.OK, "");
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder enablePendingPurchases() {
      return this;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
