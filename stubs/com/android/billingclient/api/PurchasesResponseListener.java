// Stands in for PurchasesResponseListener of Google Play Billing (billingclient, not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
