// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api); answers unpaid unless a test calls BillingClient.payNextPurchase().
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike Play Billing, this build() never throws on a missing token.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
