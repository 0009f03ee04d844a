// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api); answers unpaid unless a test calls BillingClient.payNextPurchase().
package com.android.billingclient.api;

/**
 * build returns one shared instance, unchecked; the library's build makes a new one.
 */
public final class BillingFlowParams {
    String obfuscatedAccountId;
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
