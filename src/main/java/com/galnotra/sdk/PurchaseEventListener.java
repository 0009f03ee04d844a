/*
 * Declares one abstract callback for each step of a billing flow, so a subclass must handle every
 * outcome: setup, SKU details, purchase updates, cancellations, history, consumption, queries and
 * errors. Most callbacks hand on a BillingResult together with the lists it concerns. The purchase
 * query instead receives a bare response code, with in-app and subscription purchases split into
 * two lists.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * 商店结算事件：BillingManager 把 BillingClient 的各步结果交给它。
 */
public abstract class PurchaseEventListener {

    public abstract void onSetupResult(BillingInitResult result);

    public abstract void onSetupFinished(BillingResult result);

    public abstract void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList);

    public abstract void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

    public abstract void onCanceled(List<Purchase> purchases);

    public abstract void onPurchaseHistory(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList);

    public abstract void onConsumed(String purchaseToken, BillingResult billingResult);

    public abstract void onError(int errorCode, String msg);

    public abstract void onQueryPurchases(int responseCode, List<Purchase> inAppList, List<Purchase> subscribeList);

    public abstract void onQueryFailed(BillingResult billingResult, List<Purchase> purchases, List<SkuDetails> skuDetailsList);
}
