/*
 * Holds the two purchase type strings and the callback shapes for a purchase query, which yields
 * purchases plus per-query results, and for one purchase with its error.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class BillingContract {
    // type
    public static final String INAPP_TYPE = "inapp";
    public static final String SUBS_TYPE = "subs";

    public interface QueryPurchasesCallback {
        void onPurchasesQueried(List<Purchase> purchases, List<BillingInitResult> results);
    }

    public interface PurchaseResultCallback {
        void onPurchaseResult(Purchase purchase, BillingInitResult error);
    }
}
