/*
 * Wraps the Play Billing client to connect, query products and purchases, launch purchases, and
 * acknowledge or consume them, reporting results to a PurchaseEventListener. The client lives in a
 * static field shared by all instances. The query, purchase and confirmation calls go through
 * runWhenConnected, which runs the work on the SDK executor when the client is ready and otherwise
 * reconnects and runs it from the setup callback. queryProductDetails stores its listener in the
 * instance field, which onPurchasesUpdated and queryPurchaseHistory later report to, so a purchase
 * result goes to the listener of the latest product query.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    public static final String TAG = "BillingManager";

    /**
     * Static, so every BillingManager and the static helpers share one client; startConnection2
     * replaces it and destroy clears it.
     */
    public static BillingClient billingClient;
    /**
     * Set only by queryProductDetails. The purchase-update, cancel and history callbacks report
     * here, so it stays null until a product query has been made.
     */
    public PurchaseEventListener listener;

    public interface ResponseCallback {

        void onResult(BillingInitResult result);
    }

    public Context context;

    public BillingManager(Context context) {
        this.context = context;
    }

    /**
     * Builds the purchase request with the chosen product and account id and opens the Play
     * purchase screen from the activity. The outcome arrives later through onPurchasesUpdated;
     * only the launch response code is logged here.
     */
    private void launchPurchaseFlow(final Activity activity,final SkuDetails details, final String obfuscatedId) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setObfuscatedAccountId(obfuscatedId)
                        .setSkuDetails(details)
                        .build();
                BillingResult billingResult = getBillingClient().launchBillingFlow(activity, billingFlowParams);
                LLog.d(TAG,"支付响应码::--->["+"responseCode:"+billingResult.getResponseCode()+"]");
            }
        });
    }


    /**
     * Builds a fresh client with this object as the purchase listener and pending purchases
     * enabled, then connects. On OK the listener, if any, gets an OK result, and then
     * executeWhenFinished runs directly inside the setup callback rather than on the SDK executor.
     * On any other code the listener gets that code and the pending runnable is not run.
     */
    public void startConnection2(final Runnable executeWhenFinished,final PurchaseEventListener listener) {
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if(listener!=null && listener!=null){
                       listener.onSetupResult(new BillingInitResult(BillingClient.BillingResponseCode.OK));
                    }
                    LLog.d(TAG,"Google Play connect success!");
                    if (executeWhenFinished != null) {
                        executeWhenFinished.run();
                    }
                }else{
                    if(listener!=null)
                       listener.onSetupResult(new BillingInitResult(billingResult.getResponseCode()));

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                LLog.d(TAG,"Google Play connect fail!");

            }
        });

    }
    /**
     * Ends and clears the shared client only when it is ready; a client that is not ready stays in
     * the static field.
     */
    public void destroy() {
        LLog.d(TAG, "Destroying the manager.");

        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
    public static BillingClient getBillingClient() {
        return billingClient;
    }
    public static boolean isClientReady() {
        return billingClient != null && billingClient.isReady();
    }
    /**
     * Reads the client without a null check, so it is called only from work that runWhenConnected
     * has scheduled.
     */
    public boolean areSubscriptionsSupported2() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LLog.w("BillingMang","areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Reports in-app purchases, plus subscription purchases as a separate list when subscriptions
     * are supported and their query returns OK with a non-empty list. Otherwise the subscription
     * list passed on is empty.
     */
    public void queryPurchases2(final PurchaseEventListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                final Purchase.PurchasesResult vipPurchaseResult = getBillingClient().queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> list = new ArrayList<>();
                if (areSubscriptionsSupported2()) {
                    Purchase.PurchasesResult subscriptionResult = getBillingClient().queryPurchases(BillingClient.SkuType.SUBS);

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && subscriptionResult.getPurchasesList() != null && !subscriptionResult.getPurchasesList().isEmpty()) {
                        // 目前存在订阅项目
                        list.addAll(subscriptionResult.getPurchasesList());

                    } else {
                        LLog.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (vipPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 订阅项目不受支持
                    LLog.d(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    // Reached only when subscriptions are unsupported and the in-app query also
                    // failed. With subscriptions supported, an in-app error is not logged here.
                    LLog.w(TAG, "queryPurchases() got an error response code: " + vipPurchaseResult.getResponseCode());
                }

                // The in-app response code and list go out as received, even on error, alongside
                // the collected subscription list.
                listener.onQueryPurchases(vipPurchaseResult.getResponseCode(), vipPurchaseResult.getPurchasesList(), list);

            }
        });
    }


    /**
     * Results go to the listener field set by the latest queryProductDetails call, not to a
     * parameter; with none set they are dropped.
     */
    public void queryPurchaseHistory(final String type) {
        LLog.d(TAG, "异步查询购买历史商品详情-->[" + type+"]");

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                getBillingClient().queryPurchaseHistoryAsync(type, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                        if(listener!=null)
                            listener.onPurchaseHistory(billingResult,purchasesList);
                    }
                });
            }
        });
    }

    /**
     * Remembers the listener for the later purchase result, looks up the single product id, caches
     * its details and launches the purchase.
     */
    public void queryProductDetails(final Activity activity,final String sku, final String type,final String obfuscatedId, final PurchaseEventListener listener) {
        this.listener = listener;

        LLog.d(TAG, "异步查询商品详情 in parms -->[" + sku + ",type:" + type+"]");
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<String>();
                skuList.add(sku);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(type);
                getBillingClient().querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // A non-OK code, a null list or an empty list goes to
                                // onQueryFailed with the list as received and no purchases.
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList!=null && !skuDetailsList.isEmpty()){
                                    // The paid item's details join its type's cached query results, a subscription's
                                    // also with no querySkuItemDetailsSub before, so its purchase is sent as a
                                    // subscription with its price and acknowledged.
                                    Map<String, SkuDetails> cached = GooglePayManager.skuDetailsCache.get(type);
                                    // No map is created for in-app types, so their details are
                                    // cached only if a map for that type already exists.
                                    if (cached == null && BillingClient.SkuType.SUBS.equals(type)) {
                                        GooglePayManager.skuDetailsCache.put(type, cached = new HashMap<String, SkuDetails>());
                                    }
                                    for(SkuDetails skuDetails:skuDetailsList) {
                                        if (cached != null) {
                                            cached.put(skuDetails.getSku(), skuDetails);
                                        }
                                        // One purchase flow is launched for each returned entry.
                                        launchPurchaseFlow(activity, skuDetails, obfuscatedId);
                                    }

                                }else{
                                    if(listener!=null){
                                        listener.onQueryFailed(billingResult, null, skuDetailsList);
                                    }
                                }
                            }
                        });
            }
        });
    }
    /**
     * When the client is ready, the work runs on the SDK thread pool. Otherwise a new connection
     * starts with no listener and the work runs only from its OK callback, so a setup failure
     * skips the work with no report.
     */
    private void runWhenConnected(Runnable runnable) {
        if (billingClient != null && billingClient.isReady()) {
            ThreadManager manager = SdkRuntime.getInstance().getThreadManager();
            manager.getExecutor().execute(runnable);
        } else {
            startConnection2(runnable, null);
        }
    }
    /**
     * Acknowledges a purchase by token. The result is reported through onConsumed, the same hook
     * used for consumption, together with the token passed in.
     */
    public void acknowledgePurchase(final String token, final String payload,final PurchaseEventListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();
                getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if(listener!=null){
                            listener.onConsumed(token,billingResult);

                        }

                    }
                });

            }
        });
    }
    /**
     * Queries the owned purchases of the given type and finishes each one that is purchased but
     * not yet acknowledged: subscriptions are acknowledged and in-app items are consumed. Pending
     * or already acknowledged purchases are left alone, and a null, non-OK or empty result ends
     * the work silently.
     */
    public void handleUnacknowledgedPurchases(final String type, final PurchaseEventListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult confirmResult = getBillingClient().queryPurchases(type);
                if (confirmResult == null || confirmResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                List<Purchase> list = confirmResult.getPurchasesList();
                if (list == null || list.isEmpty()) {
                    return;
                }

                for (final Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        // 尚未确认
                        if (BillingClient.SkuType.SUBS.equals(type)) {
                            acknowledgePurchase(purchase.getPurchaseToken(), purchase.getDeveloperPayload(),listener);
                            LLog.d(TAG, "确认非消耗型商品购买成功->[orderId：" + purchase.getOrderId() + "]");
                        } else if (BillingClient.SkuType.INAPP.equals(type)) {
                            //消耗型
                            consumePurchase(purchase.getPurchaseToken(), purchase.getDeveloperPayload(),listener);
                            LLog.d(TAG, "确认消耗型商品购买成功->[orderId：" + purchase.getOrderId() + "]");
                        }
                    }
                }
            }
        });
    }
    /**
     * Consumes by token; the listener receives the token returned by the consume callback together
     * with the result.
     */
    public void consumePurchase(final String purchaseToken, final String type, final PurchaseEventListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams;
                consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

                getBillingClient().consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if(listener!=null) {
                            listener.onConsumed(purchaseToken,billingResult);
                            LLog.d(TAG, "对消耗型商品进行确认购买处理 >>> " + billingResult.getDebugMessage());

                        }

                    }
                });

            }
        });
    }

    /**
     * Loads details for several product ids of one type without launching anything or touching the
     * cache. An OK response with a list, empty or not, goes to onSkuDetailsLoaded; any other
     * outcome goes to onError with the code and the debug message.
     */
    public void querySkuDetails(final List<String> skuList, final String type, final PurchaseEventListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(type);
                getBillingClient().querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {

                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                                    if(listener!=null){
                                        listener.onSkuDetailsLoaded(skuDetailsList);

                                    }

                                    if (!skuDetailsList.isEmpty()) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            LLog.d(TAG, "异步查询商品详情成功--->[skuDetails:" + skuDetails.toString()+"]");
                                        }

                                    }
                                } else {
                                    if(listener!=null){
                                        listener.onError(billingResult.getResponseCode(),billingResult.getDebugMessage());

                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Play's purchase-result callback, dispatched to the stored listener. OK with purchases goes
     * to onPurchasesUpdated and USER_CANCELED goes to onCanceled. Everything else, including OK
     * with a null list, goes to onQueryFailed.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if(listener!=null){
                listener.onPurchasesUpdated(billingResult,purchases);
            }
        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            if(listener!=null){
              listener.onCanceled(purchases);
            }
        }else {
            if(listener!=null){
                listener.onQueryFailed(billingResult,purchases,null);
            }
        }
    }
}
