// Stands in for QueryPurchasesParams of Google Play Billing (billingclient, not served here). Every
// purchase here is of the one in-app type, so the type is not kept.
package com.android.billingclient.api;

public class QueryPurchasesParams {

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
