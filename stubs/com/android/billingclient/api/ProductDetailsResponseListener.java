// Stands in for ProductDetailsResponseListener of Google Play Billing (billingclient, not served here).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
