/*
 * Gives each billing callback overridden here an empty body, so a subclass overrides only the
 * events it needs. BillingManager calls these hooks, and a hook left as is drops its event.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public abstract class PurchaseListenerAdapter extends PurchaseEventListener{


    /**
     * Receives the connection result from startConnection2: OK, or the failing response code.
     */
    @Override
    public void onSetupResult(BillingInitResult result){};

    @Override
    public void onSetupFinished(BillingResult result){};

    @Override
    public void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList){}


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){};

    @Override
    public void onCanceled(List<Purchase> purchases){};

    @Override
    public void onPurchaseHistory(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList){}

    /**
     * Used for both acknowledgement and consumption results, together with the purchase token.
     */
    @Override
    public void onConsumed(String request, BillingResult billingResult){}
    @Override
    public void onError(int errorCode, String msg){}



    /**
     * vipList carries the in-app purchases and subscribeList the subscriptions. subscribeList is
     * empty when subscriptions are unsupported or their query failed or returned nothing.
     */
    @Override
    public void onQueryPurchases(int responseCode, List<Purchase> vipList, List<Purchase> subscribeList){}

    /**
     * Called for a failed product lookup with purchases null, or for a failed purchase with
     * skuDetailsList null.
     */
    @Override
    public void onQueryFailed(BillingResult billingResult, List<Purchase> purchases, List<SkuDetails> skuDetailsList){}

}
