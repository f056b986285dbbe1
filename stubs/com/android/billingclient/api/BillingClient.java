// Stands in for BillingClient of Google Play Billing (billingclient, not served here). No store is
// reached: the client connects at once, holds the one product premium_upgrade and answers unpaid.
// It owns the purchases in ownedPurchases, which is empty and which nothing in the app fills; only
// test code adds to it, to take the paid paths.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The purchases the user owns: none, unless a test adds one. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private static final String PRODUCT_ID = "premium_upgrade";

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (product.productId.equals(PRODUCT_ID)) productDetailsList.add(new ProductDetails(PRODUCT_ID));
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), productDetailsList);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(ownedPurchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    /** Nothing can be bought here: the flow does not start. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }
}
