// Stands in for BillingClientStateListener of Google Play Billing (billingclient, not served here).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
