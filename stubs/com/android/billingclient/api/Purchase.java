// Stands in for Purchase of Google Play Billing (billingclient, not served here). Like the real
// one, it is made from the purchase's JSON ("productId", "purchaseState" where 4 is pending,
// "acknowledged", "purchaseToken"); only test code makes one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject purchaseInfo;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        purchaseInfo = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        return Collections.singletonList(purchaseInfo.optString("productId"));
    }

    public int getPurchaseState() {
        return purchaseInfo.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return purchaseInfo.optBoolean("acknowledged", true);
    }

    public String getPurchaseToken() {
        return purchaseInfo.optString("purchaseToken");
    }
}
