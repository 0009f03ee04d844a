/*
 * Drives Google Play purchases for the SDK: it sets up a BillingManager, keeps a map of purchases
 * still to be settled, reports each one to the game server, then consumes or acknowledges the ones
 * the server confirmed. initHelper and applyInitResult install the billing client under helperLock
 * and refill unHandledPurchases through RefreshTask. RetryWorker and consumePurchasedSkus feed
 * purchases into consumeChain, which sends them one at a time through sendPurchaseRequest and
 * passes the confirmed ones to consumeAsync. The static skuDetailsCache and subscriptionPurchases
 * decide what counts as a subscription. Subscription order ids are persisted in SharedPreferences
 * with a timestamp.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.sdk.AbstractInvocable;
import com.galnotra.sdk.BillingInitResult;
import com.galnotra.sdk.BillingManager;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.DevPayloadHelper;
import com.galnotra.sdk.EventTracker;
import com.galnotra.sdk.logalihelper.PreferenceStore;
import com.galnotra.sdk.BillingContract.PurchaseResultCallback;
import com.galnotra.sdk.BillingContract.QueryPurchasesCallback;
import com.galnotra.sdk.PurchaseEventListener;
import com.galnotra.sdk.PurchaseListenerAdapter;
import com.galnotra.sdk.PurchaseRequestListener;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StringTriple;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayManager extends AbstractInvocable
{
    public static final String TAG = "GooglePayManager";

    /**
     * skuDetails cache, keyed by sku type
     */
    public static Map<String, Map<String, SkuDetails>> skuDetailsCache;
    /**
     * 补单缓存,以及后续补单流程使用
     */
    public Map<String, Purchase> unHandledPurchases;

    /**
     * Set from the current user's app uid on each sendPurchaseRequest that finds a user. It
     * becomes the app_uid request field and part of the PreferenceStore key for a stored payload.
     * When no user is found the method returns early and the previous value stays.
     */
    public String appUidString = "";

    /**
     * With asyncOperationName and asyncLock this forms a one-at-a-time guard: beginAsync sets it
     * under asyncLock, and endAsync clears it and wakes waiters. The main thread gets an
     * IllegalStateException instead of waiting, so it is never blocked here.
     */
    public boolean asyncBusy = false;
    public String asyncOperationName = "";
    public final Object asyncLock = new Object();

    /**
     * False from the start of initHelper until the setup answer reaches applyInitResult, or until
     * setup throws. getHelperIfReady hands out billingManager only while this is true, so
     * onDestroy does not destroy a client whose connection is still being set up.
     */
    public boolean helperReady;
    /**
     * Only its write lock is taken in this class, around each place that swaps billingManager and
     * helperReady: initHelper, applyInitResult and onDestroy. Because the lock is reentrant,
     * applyInitResult can still lock if the setup answer arrives inside initHelper's locked
     * section.
     */
    public final ReentrantReadWriteLock helperLock;
    /**
     * 订阅商品缓存
     */
    public static List<Purchase> subscriptionPurchases = Collections.synchronizedList(new ArrayList<Purchase>());
    /**
     * Null before initHelper runs, after a failed setup, after a setup exception and after
     * onDestroy, so most callers check it for null first.
     */
    public BillingManager billingManager;

    /**
     * Collects subscription purchases and merges their order ids into the locally stored record
     * set. RefreshCallback reads that set to skip subscriptions already recorded.
     */
    public static final class PurchaseConsumer {
        public final List<Purchase> purchases = new ArrayList<Purchase>();
        public PurchaseConsumer add(Purchase purchase) {
            // Purchases that are not subscriptions are dropped without notice, so saving after
            // adding an in-app purchase stores nothing new. Returning this allows the
            // add(...).saveRecords() chain used by consumeAsync and SkuDetailsCallback.
            if (isSubscription(purchase)) {
                purchases.add(purchase);
            }
            return this;
        }
        public List<Purchase> getPurchases() {
            return purchases;
        }
        /**
         * 将订阅商品的订单号合并到本地已记录的订单中并保存
         */
        public void saveRecords() {
            // Stored and new ids are joined and written back as one set. For example, with {A}
            // stored and a purchase whose order id is B, {A, B} is saved and the timestamp
            // refreshed. If the joined set is empty, saveRecordSet writes nothing and the old
            // timestamp stays.
            final Set<String> records = new HashSet<String>();
            final Set<String> loaded = getRecordedOrders();
            if (loaded != null) {
                records.addAll(loaded);
            }
            // 当purchases有, 添加purchases
            for (Purchase p : purchases) {
                if (p != null && p.getOrderId() != null) {
                    records.add(p.getOrderId());
                }
            }
            recordOrders(records);
        }


    }

    /**
     * Blocks the calling thread until querySkuDetails answers through either callback, then
     * returns one SkuItem per non-null detail. Empty input or a missing billingManager returns an
     * empty list at once. The caller holds lock while issuing the query, so a callback on another
     * thread waits at its own synchronized block until wait() releases the monitor.
     */
    private ArrayList<SkuItem> queryItems(String type, String[] skuArray) {
        LLog.d(TAG, ">>> queryItems >>> " + type);
        final Object lock = new Object();
        // Set by the callback, so an answer that comes before wait() is not missed.
        final boolean[] answered = {false};
        final ArrayList<SkuItem> list = new ArrayList<SkuItem>();
        synchronized (lock) {
            if (skuArray == null || skuArray.length <= 0 || billingManager == null) {
                return list;
            }
            if (skuDetailsCache.containsKey(type)
                    || skuDetailsCache.get(type) != null) {
                skuDetailsCache.get(type).clear();
            }

            // A new map per call is stored under type, replacing rather than merging the earlier
            // entry, so the cache for a type reflects only the latest query.
            final Map<String, SkuDetails> detailsMap = new HashMap<String, SkuDetails>();
            detailsMap.clear();
            if (billingManager != null) {
                billingManager.querySkuDetails(Arrays.asList(skuArray), type,
                    new PurchaseListenerAdapter() {
                        @Override
                        public void onSkuDetailsLoaded(List<SkuDetails> skuDetails) {
                            if (skuDetails != null) {
                                for (SkuDetails details : skuDetails) {
                                    if (details != null) {
                                        detailsMap.put(details.getSku(), details);
                                        // The price goes in both as the formatted string and as
                                        // micros turned into text, for example 990000 for a price
                                        // of 0.99.
                                        list.add(new SkuItem(details.getSku(), details.getType(),
                                            details.getPrice(), details.getTitle(),
                                            details.getDescription(), details.getOriginalJson(),
                                            details.getPriceCurrencyCode(),
                                            String.valueOf(details.getPriceAmountMicros())));
                                        if (detailsMap.size() <= 0) {
                                            // skuDetails is empty or null
                                        } else {
                                            // isSubscriptionPurchase reads the entry stored under
                                            // "subs", so a query of that type is what makes later
                                            // purchases of those SKUs count as subscriptions.
                                            skuDetailsCache.put(type, detailsMap);
                                        }
                                    }
                                }
                            }
                            synchronized (lock) {
                                answered[0] = true;
                                lock.notify();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            synchronized (lock) {
                                answered[0] = true;
                                lock.notify();
                            }
                        }
                    });
            }
            try {
                // An answer given on this thread, before wait(), has already set the flag. A callback
                // that never comes leaves this waiting with no timeout.
                while (!answered[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the method returns the items gathered so
                // far, possibly none.
                e.printStackTrace();
            }
            return list;
        }
    }

    /**
     * retry handling worker.
     * runs in a single thread and periodically consumes the unhandled purchases with a growing delay.
     */
    public final class RetryWorker extends Thread {
        /**
         * Backoff bounds in milliseconds: five minutes to start, twenty at most. Each round
         * doubles the delay up to the cap, so while purchases stay unhandled the waits run 300000,
         * 600000, 1200000, 1200000 and so on.
         */
        public static final long INITIAL_DELAY_MS = 300000L;
        public static final long MAX_DELAY_MS = 1200000L;
        /**
         * Volatile because resetDelay, called from other threads through startRetryWorker or
         * resetWorker, writes it while run reads it.
         */
        public volatile long delayMs = INITIAL_DELAY_MS;

        @Override
        public void run() {
            // When nothing is pending, the thread parks on workerCondition with no timeout.
            // signalWorker (which RefreshCallback calls after a forced refresh) or an interrupt
            // wakes it, and the delay then restarts from its initial value.
            while (!isInterrupted()) {
                if (getUnHandledPurchases(GooglePayManager.this).isEmpty()) {
                    // sleep until awakened
                    getWorkerLock(GooglePayManager.this).lock();
                    try {
                        getWorkerCondition(GooglePayManager.this).await();
                    } catch (InterruptedException ignored) {
                        ignored.printStackTrace();
                    } finally {
                        getWorkerLock(GooglePayManager.this).unlock();
                    }

                    // sleep period
                    delayMs = INITIAL_DELAY_MS;
                }

                /**
                * 当本地缓存已有支付记录,发送到消费事件，
                * 然后按递增的间隔等待
                */
                if (!getUnHandledPurchases(GooglePayManager.this).isEmpty()) {
                    // The consume work is posted to the work handler, so this thread goes straight
                    // on to its backoff wait. It does not wait for the server round trip or the
                    // consume answers.
                    SdkRuntime.getInstance().getThreadManager().getWorkHandler().post(new Runnable() {
                        public void run() {
                            consumeUnHandled(GooglePayManager.this, new QueryPurchasesCallback() {
                                @Override
                                public void onPurchasesQueried(List<Purchase> purchaseList, List<BillingInitResult> billingInitResultList) {
                                    LLog.d(TAG, "ResumeWorker >>> 补单中 onConsumeMultiFinished, purchase size = " + (purchaseList != null ? purchaseList.size() : 0));
                                    if (purchaseList == null || purchaseList.isEmpty()) {
                                        return;
                                    }
                                    for (Purchase p : purchaseList) {
                                        // purchaseList here is the list consumeAsync received,
                                        // which holds only purchases whose order id came back from
                                        // the server. Each is broadcast as a success whatever its
                                        // own consume result code.
                                        broadcastSuccess(p);
                                    }
                                }
                            });
                        }
                    });

                    // sleep with backoff delay
                    synchronized (this) {
                        try {
                            // Waits on the worker object itself so that resetDelay's notifyAll can
                            // cut the backoff short.
                            wait(delayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    delayMs = Math.min(delayMs * 2, RetryWorker.MAX_DELAY_MS);
                }
            }
        }

        /**
         * Resets the backoff and wakes a thread sitting in the backoff wait. A thread parked on
         * workerCondition is not reached by this; it needs signalWorker.
         */
        private void resetDelay() {
            delayMs = INITIAL_DELAY_MS;
            synchronized (this) {
                // awake
                notifyAll();
            }
        }
    }

    /**
     * These static accessors let RefreshTask, RefreshCallback, RetryWorker and the anonymous
     * callbacks reach this instance's fields and private methods.
     */
    public static BillingManager setBillingManager(GooglePayManager manager, BillingManager billingManager) {
        manager.billingManager = billingManager;
        return billingManager;
    }

    public static ReentrantReadWriteLock getHelperLock(GooglePayManager manager) {
        return manager.helperLock;
    }

    /**
     * Consumes from the cached unhandled map. The four-argument form below instead queries Play
     * again for specific SKUs.
     */
    public static void consumeUnHandled(GooglePayManager manager, QueryPurchasesCallback callback) {
        manager.consumeUnHandled(callback);
    }


    public static void consumeUnHandled(GooglePayManager manager,
                                        QueryPurchasesCallback callback,
                                        String[] commonUnhandledSkus,
                                        String[] commonUnhandledDevPayload) {
        manager.realConsumeGiftcards(callback, commonUnhandledSkus, commonUnhandledDevPayload);
    }

    public static void applyInitResult(GooglePayManager manager, BillingInitResult result) {
        manager.applyInitResult(result);
    }

    public static void consumeChain(GooglePayManager manager,
            final List<Purchase> purchaseList, final Set<String> orderList,
            List<String> giftCardSkuList,List<String> gpPointsSkuList, int i,
            QueryPurchasesCallback callback,  String[] unHandledDevPayloadList) {

        manager.consumeChain(purchaseList, orderList, giftCardSkuList, gpPointsSkuList, i, callback, unHandledDevPayloadList);
    }



    /**
     * Takes a snapshot of the map's values. Entries leave the map only later, in consumeChain's
     * consume step, once the server has returned their order id. An empty map answers the callback
     * with two nulls.
     */
    private void consumeUnHandled(final QueryPurchasesCallback callback) {
        final List<Purchase> purchaseList = new ArrayList<Purchase>();
        if (!unHandledPurchases.isEmpty()) {
            for(String key : unHandledPurchases.keySet()) {
                purchaseList.add(unHandledPurchases.get(key));
            }
        }

        if (purchaseList.isEmpty()) {
            if (callback != null) {
                callback.onPurchasesQueried(null, null);
            }
            LLog.d(TAG, "处理未处理 error >>> end purchaseList is null");

            return;
        }
        consumeChain(purchaseList, new HashSet<String>(), new ArrayList<String>(), new ArrayList<String>(), 0, callback, null);

    }

    /**
     * Queries owned purchases again, indexes them by SKU, then picks one per requested SKU in
     * array order, so position i lines up with commonUnhandledDevPayload[i] in consumeChain. With
     * no SKUs, or when queryPurchases2 throws, the callback is not answered.
     */
    private  void realConsumeGiftcards(final QueryPurchasesCallback callback, final String[] commonUnhandledSkus,
                                       final String[] commonUnhandledDevPayload) {
        final List<Purchase> purchaseList = new ArrayList<Purchase>();
        final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

        if(commonUnhandledSkus == null || commonUnhandledSkus.length <=0) {
            return;
        }

        try {
            billingManager.queryPurchases2(new PurchaseListenerAdapter() {
                @Override
                public void onQueryPurchases(int resultCode, List<Purchase> purchases,
                                             List<Purchase> purchases2) {
                    if (purchases == null || purchases.isEmpty()) {

                    } else {
                        for (int i = 0; i < purchases.size(); i++) {
                            // When two purchases share a SKU, the later one in the list replaces
                            // the earlier one in this map.
                            purchaseMap.put(purchases.get(i).getSku(), purchases.get(i));
                        }
                        if(purchaseMap != null) {
                            for (String key : commonUnhandledSkus) {
                                // A requested SKU with no owned purchase adds null. consumeChain
                                // still reaches that entry, and sendPurchaseRequest reports it as
                                // a failure before the chain moves on.
                                purchaseList.add(purchaseMap.get(key));
                            }
                        }
                    }
                    if (purchaseList.isEmpty()) {
                        LLog.d(TAG, ">>> realConsumeUnHandledGiftcardPurchased " +
                                "purchaseList is null >>> ");
                        if (callback != null) {
                            callback.onPurchasesQueried(null, null);
                        }
                        return;
                    }

                    consumeChain(purchaseList, new HashSet<String>(), new ArrayList<String>(),
                            new ArrayList<String>(), 0, callback, commonUnhandledDevPayload);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags change under the write lock, and the follow-up runs after unlocking. On success it
     * posts a refresh that refills unHandledPurchases without waking the worker. On failure
     * billingManager is left null and the map is emptied.
     */
    private void applyInitResult(BillingInitResult result) {
        helperLock.writeLock().lock();
        LLog.d(TAG, "write locked...");
        try {
            helperReady = true;
            if (result == null || !result.isSuccess()) {
                billingManager = null;
            }
        } finally {
            helperLock.writeLock().unlock();
            LLog.d(TAG, "write unlocked...");
        }
        if (result != null && result.isSuccess()) {
            refreshUnHandled(false);
        } else {
            unHandledPurchases.clear();
        }
    }

    /**
     * Handles purchaseList one entry at a time: index i is sent to the server, and its listener
     * starts index i + 1 whatever the outcome, so one failure does not stop the rest. When i
     * reaches the size, gift card and points broadcasts go out and the consume step runs on the
     * consume handler. orderList and both SKU lists are shared across the whole chain.
     */
    private
    void consumeChain(final List<Purchase> purchaseList, final Set<String> orderList,
                      final List<String> giftCardSkuList ,final List<String> gpPointsSkuList,
                      final int i, final QueryPurchasesCallback callback, final String[] unHandledDevPayloadList) {
        // i equal to the size is allowed because that is the finishing step. A null or empty list,
        // or i outside 0 to size, answers the callback with two nulls.
        if (purchaseList == null || purchaseList.isEmpty() || i < 0 || i>purchaseList.size()) {
            if (callback != null) {
                callback.onPurchasesQueried(null, null);
            }
            return;
        }

        if (i < purchaseList.size()) {
            Purchase p = purchaseList.get(i);

            PurchaseRequestListener listener = new PurchaseRequestListener() {
                @Override
                public void onPurchaseResult(Purchase purchase, Map<String, String> cachedRequestParams
                        , Bundle cachedRequestHeaders, boolean success, int errorCode, Set<String> responseOrders) {
                    // 当服务器返回的response 中，如果有礼品卡或者Google点券相关的内容，
                    // 需要进行发送相关的礼品卡和google点券的广播事件
                    if (responseOrders != null && responseOrders.size() > 0) {
                        for (String str : responseOrders) {
                            try {
                                // Each returned order string is parsed as JSON to look for gift
                                // card and points fields. A string that is not JSON is logged and
                                // skipped here, but on success it is still added to orderList
                                // below.
                                JSONObject order = new JSONObject(str);
                                if (order.has("google_gift_card")) {
                                    String giftCardSkus = order.getString("google_gift_card");
                                    if (!TextUtils.isEmpty(giftCardSkus)) {
                                        giftCardSkuList.add(giftCardSkus);
                                    }
                                }

                                if (order.has("google_points_product")) {
                                    String googlePoints = order.getString("google_points_product");
                                    if (!TextUtils.isEmpty(googlePoints)) {
                                        LLog.d(TAG, ">>> google_points_product ++");
                                        gpPointsSkuList.add(googlePoints);
                                    }
                                }
                            } catch (JSONException e) {
                                LLog.d(TAG, e.toString());
                            }
                        }
                    }
                    // orderList collects the raw strings the server returned. The consume step
                    // later matches them against each purchase's order id, so only purchases whose
                    // id appears exactly as returned are consumed.
                    if (success && responseOrders != null){
                        if(orderList != null) {
                            orderList.addAll(responseOrders);
                        }
                    }
                    /**
                     * 无论结果如何 继续处理下一笔
                     */
                    consumeChain(purchaseList, orderList, giftCardSkuList, gpPointsSkuList, i + 1, callback, unHandledDevPayloadList);
                }
            };

            // developer_payload is read by index from an array parallel to purchaseList, so that
            // array needs an entry for every index that gets sent. sendPurchaseRequest uses it
            // only as a fallback payload and does not forward it as a field.
            final Map<String, String> extParams = new HashMap<String, String>();
            if(unHandledDevPayloadList != null && unHandledDevPayloadList.length > 0) {
                extParams.put("developer_payload", unHandledDevPayloadList[i]);
            }
            extParams.put("pay_type", PayType.TYPE_GOOGLE.getPayType() + "");
            sendPurchaseRequest(p, extParams, listener);

        } else {
            if (i == purchaseList.size()) {
                /**
                 * 在消耗替补单之后给到客户端是否有礼品卡的广播
                 * 不需要等到异步消耗的操作
                 */


                LLog.d(TAG, ">>> 客户端检测到 google points  giftCardSkusList " + giftCardSkuList.size() +
                        " gpPointsSkuList size " + gpPointsSkuList.size());

                if(giftCardSkuList.size() > 0 && giftCardSkuList != null) {
                    // The broadcast action is built from the SDK directory name and carries the
                    // collected SKU strings. These broadcasts go out before consumption starts and
                    // do not wait for it.
                    Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
                    intent.putExtra("type", 19);
                    intent.putExtra("goods_skus", giftCardSkuList.toArray(new String[giftCardSkuList.size()]));
                    SdkRuntime.getInstance().getContext().sendBroadcast(intent);
                }

                if(gpPointsSkuList.size() > 0 && gpPointsSkuList != null) {
                    Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
                    intent.putExtra("type", 20);
                    intent.putExtra("goods_skus", gpPointsSkuList.toArray(new String[gpPointsSkuList.size()]));
                    SdkRuntime.getInstance().getContext().sendBroadcast(intent);
                }
            }

            /**
             * 支付完毕，在异步消耗Purchases
             * 异步消耗游戏商品
             */
            SdkRuntime.getInstance().getThreadManager().getConsumeHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only purchases whose order id the server returned are consumed and
                        // removed from the unhandled map; the rest stay for a later retry. For
                        // example, with purchases A and B where only A's order id came back, A is
                        // consumed and dropped and B remains.
                        LLog.d(TAG, "orderList >>> " + orderList.size());
                        List<Purchase> consumeList = new ArrayList<Purchase>();
                        for(Purchase purchase : purchaseList) {
                            if(purchase != null && orderList != null
                                    && orderList.contains(purchase.getOrderId())) {
                                consumeList.add(purchase);
                                /**
                                 * 支付成功后移除本次处理成功的failed数据，后续的不动
                                 */
                                removeUnHandledTransaction(purchase.getOrderId());
                            }
                        }
                        // An empty consumeList still reaches consumeAsync, which then answers the
                        // callback with an empty list and no results.
                        consumeAsync(consumeList, callback);
                    }
            });
        }

    }

    /**
     * 记录订单号到本地
     * @param orderList 订单号集合
     */
    public static void recordOrders(Set<String> orderList) {
        // Overwrites the stored set with exactly the given ids. Merging with what is already
        // stored is done by PurchaseConsumer.saveRecords.
        saveRecordSet(orderList);
    }


    public static boolean setHelperReady(GooglePayManager manager, boolean helperReady) {
        manager.helperReady = helperReady;
        return helperReady;
    }

    public static Lock getWorkerLock(GooglePayManager manager) {
        return manager.workerLock;
    }

    /**
     * A null or empty set writes nothing, so the stored set and its timestamp stay as they were.
     * Otherwise the ids become a JSON array and are saved with the current time in one synchronous
     * commit. That time drives isRecordTimestampExpired.
     */
    public static void saveRecordSet(final Set<String> orderList) {
        if (orderList == null || orderList.isEmpty()) {
            return;
        }
        final JSONArray recordJson = new JSONArray();
        for (String orderId : orderList) {
            if (orderId != null) {
                recordJson.put(orderId);
            }
        }
        SdkRuntime.getInstance().getSharedPreferences(BroadcastActions.PrefKeys.SUBSCRIPTIONS_KEY, 0)
                .edit()
                .putString("record_set", recordJson.toString())
                .putLong("record_timestamp", System.currentTimeMillis())
                .commit();
    }

    public static Condition getWorkerCondition(GooglePayManager manager) {
        return manager.workerCondition;
    }

    public static BillingManager getBillingManager(GooglePayManager manager) {
        return manager.billingManager;
    }

    public static boolean isSubscription(Purchase purchase) {
        return isSubscriptionPurchase(purchase);
    }

    public static Map getSkuDetailsCache() {
        return skuDetailsCache;
    }



    public static Map getUnHandledPurchases(GooglePayManager manager) {
        return manager.unHandledPurchases;
    }

    /**
     * 检测当前商品是否为订阅商品
     * 通过订阅缓存, 和查询skuDetails结果进行处理
     * @param purchase 商品信息
     * @return 是否为订阅商品
     */
    public static final boolean isSubscriptionPurchase(Purchase purchase) {
        // When skuDetailsCache has any entry, only its "subs" map decides, and
        // subscriptionPurchases is not consulted even if that map is absent. For example, with
        // only an "inapp" entry cached the answer is false. With an empty cache, a SKU match
        // against a refreshed subscription purchase answers true.
        if (purchase != null &&
                  skuDetailsCache != null &&
                  skuDetailsCache.size()!=0 ) {

            Map<String, SkuDetails> skuDetailsMaps = skuDetailsCache.get("subs");
            if (skuDetailsMaps != null && skuDetailsMaps.containsKey(purchase.getSku())) {
                LLog.e(TAG, ">>> is sub");
                return true;
            } else {
                LLog.e(TAG, ">>> is not sub");
                return false;
            }
        } else if(subscriptionPurchases.size() > 0) {
            for(Purchase purchase1 : subscriptionPurchases) {
                if(purchase1.getSku().equals(purchase.getSku())) {
                    LLog.e(TAG, ">>> is sub");
                    return true;
                }
            }
        }
        LLog.e(TAG, ">>> is not sub");
        return false;
    }

    public static List getSubscriptionPurchases() {
        return subscriptionPurchases;
    }

    public static Set getRecordedOrders() {
        return loadRecordSet();
    }

    public static boolean isRecordExpired() {
        return isRecordTimestampExpired();
    }

    /**
     * 获取当前未处理的商品订单号
     */
    private List<String> getUnHandledTransactions() {
        // Returns a copy of the order-id keys, so later changes to the map do not alter the list
        // the caller holds.
        List<String> ids = new ArrayList<String>(getUnHandledPurchases(GooglePayManager.this).keySet());
        return ids;
    }

    private void resetWorker() {
        if (retryWorker != null) {
            retryWorker.resetDelay();
        }
    }

    /**
     * Expired when no timestamp was ever saved or the last save is more than 86,400,000 ms (24
     * hours) old. For example, a save at noon is still fresh at 11:00 the next day and expired
     * after noon.
     */
    public static boolean isRecordTimestampExpired() {
        final long timestamp = 0;
        final SharedPreferences prefs = SdkRuntime.getInstance().
                getSharedPreferences(BroadcastActions.PrefKeys.SUBSCRIPTIONS_KEY, 0);
        if (prefs.contains("record_timestamp")) {
            long lastReportedTimestamp = 0;
            lastReportedTimestamp = prefs.getLong("record_timestamp", timestamp);
            LLog.d(TAG, "last reported timestamp is " + lastReportedTimestamp);
            if (System.currentTimeMillis() - lastReportedTimestamp > 24 * 60 * 60 * 1000) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }



    /**
     * Clears the busy mark and wakes every thread waiting in beginAsync.
     */
    public void endAsync() {
        synchronized (asyncLock) {
            asyncOperationName = "";
            asyncBusy = false;
            asyncLock.notifyAll();
        }
    }

    private BillingManager getHelperIfReady() {
        if (helperReady) {
            return billingManager;
        }
        return null;
    }
    /**
     * Never returns null: a missing key, a null value or JSON that cannot be parsed each give an
     * empty set.
     */
    public static Set<String> loadRecordSet() {

        final SharedPreferences prefs = SdkRuntime.getInstance().
                getSharedPreferences(BroadcastActions.PrefKeys.SUBSCRIPTIONS_KEY, 0);
        final Set<String> records = new HashSet<String>();
        if (!prefs.contains("record_set")) {
            return records;
        }

        String recordStr = prefs.getString("record_set", null);
        if (recordStr == null) {
            return records;
        }
        try {
            final JSONArray recordJson = new JSONArray(recordStr);
            for (int i = 0, num = recordJson.length(); i < num; i++) {
                String orderId = recordJson.optString(i, null);
                if (orderId != null) {
                    records.add(orderId);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return records;
    }



    /**
     * 异步消耗单个商品
     * @param purchase 消耗的商品信息
     * @param callback 消耗结果监听
     */
    public void consumePurchase(Purchase purchase, final PurchaseResultCallback callback) {
        // Wraps one purchase in a list for consumeAsync and reports the first purchase from its
        // answer, or null when the answer has no list; the consume result code is not passed on.
        // When billingManager is null, consumeAsync returns without answering, so callback is not
        // called.
        List<Purchase> purchaseList = new ArrayList<Purchase>();
        purchaseList.add(purchase);
        consumeAsync(purchaseList, new QueryPurchasesCallback() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchaseList, List<BillingInitResult> initResults) {
                Purchase singlePurchase = null;
                if(purchaseList != null) {
                    singlePurchase = purchaseList.get(0);
                }
                if(callback != null) {
                    callback.onPurchaseResult(singlePurchase, null);
                }
            }
        });
    }


    /**
     * 异步消费, 订阅商品走确认流程, 其他商品走消耗流程
     * @param purchaseList 需要消耗的商品
     * @param callback 结果回调
     */
    public void consumeAsync(List<Purchase> purchaseList, final QueryPurchasesCallback callback) {
        // A null list returns at once without answering the callback.
        if(purchaseList == null) {
            LLog.d(TAG, "consumeAsync  purchasesList isnull");
            return;
        }
        try {
            if(billingManager != null) {
                // The busy guard covers only issuing the consume and acknowledge calls. Their
                // answers come later through onConsumeAnswered.
                beginAsync("consumeAsync");
                // One result per purchase, in list order; the callback runs once the last consume
                // or acknowledge has answered.
                final BillingInitResult[] results = new BillingInitResult[purchaseList.size()];
                // Shared countdown of outstanding answers, held in an array so the callbacks can
                // change it. It is decremented while holding the results array's monitor.
                final int[] pending = {purchaseList.size()};
                /**
                 * 订阅商品确认之后记录原始订单到本地cache
                 */
                for(int index = 0; index < purchaseList.size(); index++) {
                    final Purchase purchase = purchaseList.get(index);
                    final int at = index;
                    LLog.d(TAG, "purchase 消耗>>> " + purchase.toString());
                    // Subscriptions are acknowledged, and once answered their order ids are stored
                    // through PurchaseConsumer so later refreshes can skip them. Every other
                    // purchase is consumed.
                    if (isSubscriptionPurchase(purchase)) {
                        billingManager.acknowledgePurchase(purchase.getPurchaseToken(), purchase.getDeveloperPayload(), new PurchaseListenerAdapter() {
                            @Override
                            public void onConsumed(String purchaseToken, BillingResult result) {
                                final GooglePayManager.PurchaseConsumer consumerRecord = new GooglePayManager.PurchaseConsumer();
                                consumerRecord.add(purchase).saveRecords();
                                LLog.d(TAG, "onConsumeFinished 订阅消耗 end " + result.toString());
                                EventTracker.getInstance().trackEvent("onConsumeFinished sub ", " purchase token "+purchaseToken,"");
                                onConsumeAnswered(purchaseList, results, pending, at, result, callback);
                            }
                        });
                    } else {
                        billingManager.consumePurchase(purchase.getPurchaseToken(), purchase.getDeveloperPayload(),  new PurchaseListenerAdapter() {
                            @Override
                            public void onConsumed(String purchaseToken, BillingResult result) {
                                LLog.d(TAG, "onConsumeFinished 消耗 end " + result.toString());
                                EventTracker.getInstance().trackEvent("onConsumeFinished pay ", " purchase token : "+purchaseToken,"result "+result.getDebugMessage());
                                onConsumeAnswered(purchaseList, results, pending, at, result, callback);
                            }
                        });
                    }
                }
                endAsync();
                // With an empty list no answer will ever come, so the callback is answered here
                // with the empty list and an empty result list.
                if(purchaseList.isEmpty() && callback != null) {
                    callback.onPurchasesQueried(purchaseList, new ArrayList<BillingInitResult>());
                }
            }
        } catch (Exception e) {
            // If a call throws, the callback is answered with two nulls, which the callers treat
            // as nothing consumed.
            LLog.w(TAG, "consumeAsync:" + e.toString());
            if(callback != null) {
                callback.onPurchasesQueried(null, null);
            }
        } finally {
            endAsync();
        }
    }

    /**
     * Records the answer for position at, using -1 when no BillingResult came. The answer that
     * brings the count to zero calls back with all results in list order. For example, with three
     * purchases answering in the order 2, 0, 1, pending goes 3, 2, 1, 0, and the answer for index
     * 1 triggers the callback.
     */
    private static void onConsumeAnswered(List<Purchase> purchaseList, BillingInitResult[] results, int[] pending,
                                          int at, BillingResult result, QueryPurchasesCallback callback) {
        boolean last;
        synchronized (results) {
            results[at] = new BillingInitResult(result == null ? -1 : result.getResponseCode());
            last = --pending[0] == 0;
        }
        if (last && callback != null) {
            callback.onPurchasesQueried(purchaseList, Arrays.asList(results));
        }
    }

    /**
     * Keyed by order id, so adding a purchase whose order id is already present replaces the
     * earlier entry.
     */
    public void addUnHandledPurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        unHandledPurchases.put(purchase.getOrderId(), purchase);
    }

    /**
     * 开始异步操作
     * @param operationName 操作名称
     */
    public void beginAsync(String operationName) {
        // The main thread is refused with an exception rather than blocked. Any other thread waits
        // on asyncLock until endAsync notifies, then marks its own operation as running.
        synchronized (asyncLock) {
            if (asyncBusy) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("Can't start async operation ("
                            + operationName + ") because another async operation("
                            + asyncOperationName + ") is in progress.");
                }
                try {
                    asyncLock.wait();
                } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                }
            }
            asyncOperationName = operationName;
            asyncBusy = true;
        }
    }


    /**
     * 补单机制
     * 重新查询未处理的订单信息
     */
    public void refreshUnHandled(final boolean resumeWorker) {
        // Runs on the work handler. With resumeWorker true, the RetryWorker is signalled once the
        // refill finishes, as for the refreshUnHandledPurchase command.
        SdkRuntime.getInstance().getThreadManager().getWorkHandler().post(new RefreshTask(this, resumeWorker));
    }

    /**
     * 按指定的 sku 消耗未处理的订单, 并按结果发送成功或失败的广播
     * @param commonUnhandledSkus 需要处理的 sku
     * @param commonUnhandledDevPayload 对应的 developer payload
     */
    public void consumePurchasedSkus(final String[] commonUnhandledSkus, final String[] commonUnhandledDevPayload) {

        // Results are paired with purchases by index: a success code gives a success broadcast,
        // any other code a failure broadcast. The list holds only purchases the server confirmed,
        // so a requested SKU it did not confirm gets no broadcast from this callback.
        SdkRuntime.getInstance().getThreadManager().getWorkHandler().post(new Runnable() {
            public void run() {
                consumeUnHandled(GooglePayManager.this, new QueryPurchasesCallback() {
                    @Override
                    public void onPurchasesQueried(List<Purchase> purchaseList, List<BillingInitResult> billingInitResultList) {
                        // A null list means nothing reached the consume step; otherwise there is
                        // one result per purchase, in the same order.
                        if (billingInitResultList == null || purchaseList == null) {
                            return;
                        } else {
                            for (int i = 0; i < billingInitResultList.size(); i++) {
                                BillingInitResult response = billingInitResultList.get(i);
                                if (i < purchaseList.size()) {
                                    Purchase purchase = purchaseList.get(i);
                                    if (response.isSuccess()) {
                                        broadcastSuccess(purchase);
                                    } else {
                                        broadcastFailure(purchase);
                                    }
                                }
                            }

                        }
                    }
                }, commonUnhandledSkus, commonUnhandledDevPayload);
            }
        });
    }

    /**
     * 发起支付相关的流程
     * @return 是否成功发起
     */
    public boolean launchPurchaseFlow(Activity activity, String countryCode, String skuDetailsType, PurchaseEventListener listener, String skuItemId) {
        try {
            // True means only that the query was issued; the purchase outcome arrives through
            // listener. Any exception, including one from a null billingManager, is logged and
            // gives false.
            billingManager.queryProductDetails(activity, countryCode, skuDetailsType, skuItemId, listener);
            return true;
        } catch (Exception e) {
            LLog.w(TAG, "launchPurchaseFlow:", e);
            return false;
        }
    }

    /**
     * Sends the purchase result to server.
     * @param purchase the result purchase
     * @param requestParams extra request params; developer_payload is not forwarded
     * @param listener for server callback
     */
    public boolean sendPurchaseRequest(final Purchase purchase, final Map<String, String> requestParams, PurchaseRequestListener listener) {
        // The listener receives the server's answer. It instead gets a failure with code -1 when
        // the purchase is null or lacks its original JSON or signature.
        if(purchase == null) {
            if (listener != null) {
                LLog.d(TAG, ">>> sendPurchaseRequest >>> purchase is null");
                listener.onPurchaseResult(purchase, null, null, false, -1, null);
            }
            return false;
        }

        final String signData = purchase.getOriginalJson();
        final String signature = purchase.getSignature();
        if (!TextUtils.isEmpty(signData) && !TextUtils.isEmpty(signature)) {
            final Map<String, String> params = new HashMap<String, String>();
            // Copies the caller's fields except developer_payload, which serves only as a payload
            // fallback below. requestParams must not be null here.
            for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                if(!"developer_payload".equals(entry.getKey()))
                params.put(entry.getKey(), entry.getValue());
            }

            // Manager 0 is cast to UserManager. Without a current user, the listener gets a
            // failure with code 11025 and nothing is sent.
            UserManager um = ((UserManager)SdkRuntime.getInstance().getManager(0));
            User user = um.getCurrentUser();
            if (user != null) {
                appUidString = String.valueOf(user.getAppUid());
            } else {
                if (listener != null)
                    listener.onPurchaseResult(purchase, params, null, false, 11025, null);
                return false;
            }

            params.put("app_uid", appUidString + "");
            params.put("app_token", user.getAppToken());
            SdkRuntime.getInstance().putAppInfo(params);


            // Payload precedence: first the purchase's own developer payload, then the caller's
            // developer_payload, then a value stored under SKU, dash, app uid (for example
            // "gem_10-42" for SKU gem_10 and app uid 42), with "ext_is_null" as the default.
            String developerPayload = purchase.getDeveloperPayload();
            if(TextUtils.isEmpty(developerPayload)) {
                developerPayload = requestParams.get("developer_payload");
            }

            if(TextUtils.isEmpty(developerPayload)) {
                developerPayload = PreferenceStore.getInstance(SdkRuntime.getInstance().getContext()).getString(purchase.getSku() + "-" + appUidString, "ext_is_null");
            }



            // payload 为空时使用默认的 context 与 notify_url
            if (TextUtils.isEmpty(developerPayload)) {
                params.put("context", requestParams.get("developer_payload"));
                String notifyUrl = um.getString("notify_url");
                if(!TextUtils.isEmpty(notifyUrl)) {
                    params.put("notify_url", notifyUrl);
                }
            } else {

                // The parsed triple supplies notify_url from its first part and context from its
                // second. A non-empty third part must equal the current app_uid; otherwise the
                // method returns false without calling the listener, and nothing is sent.
                StringTriple triple = DevPayloadHelper.parsePayContext(developerPayload);
                if (triple != null) {
                    if (!TextUtils.isEmpty(triple.getThird())) {
                        // 根据payload中存储的app_uid与当前的app_uid进行对比。
                        if (params.containsKey("app_uid")) {
                            String currentAppUid = params.get("app_uid");
                            if (!TextUtils.isEmpty(currentAppUid) && currentAppUid.equals(triple.getThird())) {

                            } else {
                                LLog.re(TAG, "Google Payload client dispatch,because Payload data :" + developerPayload + ",current appUid :" + currentAppUid);
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    if (!TextUtils.isEmpty(triple.getSecond())) {
                        params.put("context", triple.getSecond());
                    }
                    if (!TextUtils.isEmpty(triple.getFirst())) {
                        params.put("notify_url", triple.getFirst());
                    }
                }
            }
            // The signed data, signature and subscription flag go to the server. The same
            // subscription test picks the "subs" or "inapp" detail query below.
            params.put("sign_data", signData);
            params.put("sign", signature);
            params.put("is_sub", isSubscriptionPurchase(purchase) ? "1" : "0");
            params.put("plat_type", "1");



            List<String> list = new ArrayList<String>();
            list.add(purchase.getSku());
            LLog.d(TAG, "getPurchaseState >>> " + purchase.getPurchaseState());

            // The request itself is sent only after the SKU details answer, from
            // SkuDetailsCallback. With a null billingManager nothing is sent, though true is still
            // returned.
            if(billingManager != null) {
                billingManager.querySkuDetails(list, isSubscriptionPurchase(purchase) ? "subs" : "inapp",
                        new SkuDetailsCallback(this, params, purchase, listener));
            }

            return true;
        }

        if (listener != null) {
            listener.onPurchaseResult(purchase, null, null, false, -1, null);
        }
        return false;
    }

    /**
     * Runs on the main looper. Under the write lock it marks the helper not ready, creates a
     * BillingManager and starts its connection, whose answer goes to applyInitResult. If any step
     * throws, the helper is marked ready with a null billingManager, so callers see billing as
     * unavailable.
     */
    public void initHelper() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                getHelperLock(GooglePayManager.this).writeLock().lock();
                LLog.d(TAG, "write locked...");
                try {
                    setHelperReady(GooglePayManager.this, false);
                    setBillingManager(GooglePayManager.this, new BillingManager(SdkRuntime.getInstance().getContext()));
                    getBillingManager(GooglePayManager.this).startConnection2(null, new PurchaseListenerAdapter() {
                        @Override
                        public void onSetupResult(BillingInitResult response) {
                            applyInitResult(response);
                        }
                    });

                } catch (Exception e) {
                    LLog.w(TAG, "initHelper:", e);
                    setHelperReady(GooglePayManager.this, true);
                    setBillingManager(GooglePayManager.this, null);
                } finally {
                    getHelperLock(GooglePayManager.this).writeLock().unlock();
                    LLog.d(TAG, "write unlocked...");
                }
            }
        });
    }


    /**
     * The same broadcast as broadcastSuccess except that success is false; price is 0 and item_id
     * is the SKU.
     */
    public void broadcastFailure(Purchase purchase) {
        if (purchase != null) {
            Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
            intent.putExtra("type", 5);
            intent.putExtra("success", false);
            intent.putExtra("price", 0);
            intent.putExtra("item_id", purchase.getSku());
            intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
            SdkRuntime.getInstance().sendBroadcastIntent(intent);
        }
    }

    /**
     * Called from the consume step with each order id the server confirmed.
     */
    public void removeUnHandledTransaction(String orderId) {
        LLog.d(TAG, ">>> removeUnHandledTransaction >>> " + orderId);
        unHandledPurchases.remove(orderId);
    }

    /**
     * worker lock and condition used to wake up the retry worker.
     */
    public final Lock workerLock = new ReentrantLock();
    public final Condition workerCondition = workerLock.newCondition();
    /**
     * Wakes the RetryWorker if it is parked because the map was empty. Condition.signalAll
     * requires workerLock to be held, hence the lock around it.
     */
    public void signalWorker() {
        //checks for the retry condition
        workerLock.lock();
        try {
            workerCondition.signalAll();
        } finally {
            workerLock.unlock();
        }
    }

    public void broadcastSuccess(Purchase purchase) {
        if (purchase != null) {
            Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
            intent.putExtra("type", 5);
            intent.putExtra("success", true);
            intent.putExtra("price", 0);
            intent.putExtra("item_id", purchase.getSku());
            intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
            SdkRuntime.getInstance().sendBroadcastIntent(intent);
        }
    }

    /**
     * start the retry worker
     */
    public RetryWorker retryWorker;
    /**
     * Creates and starts the worker only once per instance. Later calls only reset its backoff, so
     * pending purchases are retried sooner.
     */
    public void startRetryWorker() {
        if (retryWorker == null) {
            retryWorker = new RetryWorker();
            retryWorker.start();
        } else {
            retryWorker.resetDelay();
        }
    }

    /**
     * Dispatches string commands. "queryItems" expects a String[] of SKUs in argv[0] and the SKU
     * type in argv[1]; when argv[0] is not a String[], it falls through to super.invoke.
     * "consumePurchased" expects SKUs in argv[0] and payloads in argv[1]. Unknown names go to
     * super.invoke.
     */
    @Override
    public Object invoke(String name, Object... argv) {
        //执行启动retry
        if ("reConsumePurchased".equals(name)) {
            startRetryWorker();
            return null;
        } else if ("queryItems".equals(name)) {
            if(argv != null && argv.length>0 && argv[0] instanceof String[]) {
                return queryItems(argv[1].toString(), (String[]) argv[0]);
            }
        } else if ("getUnHandledTransactions".equals(name)) {
            return getUnHandledTransactions();
        } else if ("resetWorker".equals(name)) {
            resetWorker();
            return null;
        } else if ("consumePurchased".equals(name)) {
            if(argv !=null && argv.length >0) {
                LLog.d(TAG, ">>> consumePurchased ooap  start >>> ");
                consumePurchasedSkus((String[]) argv[0], (String[])argv[1]);
            }
            return null;
        }  else if ("refreshUnHandledPurchase".equals(name)) {
            refreshUnHandled(true);
            return null;
        }
        return super.invoke(name, argv);
    }

    @Override
    public void onCreate() {
        initHelper();
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker. Then, under the write lock, it destroys the billing client only
        // if setup has finished, and clears the reference in either case.
        if (retryWorker != null && !retryWorker.isInterrupted()) {
            retryWorker.interrupt();
        }
        helperLock.writeLock().lock();
        LLog.d(TAG, "write locked...");
        try {
            BillingManager h = getHelperIfReady();
            if (h != null) {
                h.destroy();
            }
            billingManager = null;
        } finally {
            helperLock.writeLock().unlock();
            LLog.d(TAG, "write unlocked...");
        }
    }

    static {
        // The outer map is synchronized; each inner map is a plain HashMap replaced whole by
        // queryItems.
        skuDetailsCache = Collections.synchronizedMap(new HashMap<String, Map<String, SkuDetails>>());
    }

    {
        // A ConcurrentHashMap because the work handler, the consume handler and the retry thread
        // all read or change it.
        unHandledPurchases = new ConcurrentHashMap<String, Purchase>();
        appUidString = "";
        asyncBusy = false;
        asyncOperationName = "";
        helperReady = false;
        helperLock = new ReentrantReadWriteLock();
    }
}
