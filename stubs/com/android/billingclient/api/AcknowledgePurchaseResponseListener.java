// Stands in for AcknowledgePurchaseResponseListener of Google Play Billing (billingclient, not served here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
