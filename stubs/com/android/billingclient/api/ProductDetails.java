// Stands in for ProductDetails of Google Play Billing (billingclient, not served here). No store
// gives a price, so the price is a dash.
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public static class OneTimePurchaseOfferDetails {

        public String getFormattedPrice() {
            return "-";
        }
    }
}
