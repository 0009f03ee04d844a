// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api); answers unpaid unless a test calls BillingClient.payNextPurchase().
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The most recent purchase of one product, kept by the store after consumption too. */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * Unlike Play Billing, there is no getPurchaseToken(), getPurchaseTime() or getSignature();
     * only the SKU and raw JSON are exposed.
     */
    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}
