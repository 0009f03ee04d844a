/*
 * Handles the purchase query started by RefreshTask and refills the manager's unhandled map from
 * it. Owned purchases and subscriptions are merged into one list; subscriptions also go into the
 * static list that isSubscriptionPurchase falls back on. A subscription already in the recorded
 * order set is skipped while that record is fresh. Every other non-null purchase is added, and a
 * forced refresh then wakes the retry worker.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.PurchaseListenerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RefreshCallback
extends PurchaseListenerAdapter
{


    public final RefreshTask owner;

    public RefreshCallback(RefreshTask task) {
        super();
        owner = task;
    }
    /**
     * 补单机制
     * 将查询到的商品和订阅加入未处理的订单缓存,
     * 已记录且未过期的订阅不再处理
     */
    @Override
    public void onQueryPurchases(int responseCode, List<Purchase> purchaseList, List<Purchase> subsList) {
        // Any other response code adds nothing, leaving the map as RefreshTask emptied it.
        if(responseCode == 0) {
            if (subsList != null && !subsList.isEmpty()) {
                LLog.e(GooglePayManager.TAG, "refreshUnHandledPurchase >>> subsList  " + subsList.size());
                // Appended on every refresh without removing earlier entries.
                GooglePayManager.getSubscriptionPurchases().addAll(subsList);
            }

            if (purchaseList == null || purchaseList.isEmpty()) {
                purchaseList = new ArrayList<Purchase>();
                LLog.d(GooglePayManager.TAG, "refreshUnHandledPurchase >>> google api purchaseList isnull new Purchase ArrayList");
            }

            if (subsList != null && !subsList.isEmpty()) {
                purchaseList.addAll(subsList);
                LLog.d(GooglePayManager.TAG, "refreshUnHandledPurchase >>> google api subsList is not null");
            }

            if (purchaseList == null || purchaseList.isEmpty()) {
                LLog.re(GooglePayManager.TAG, "refreshUnHandledPurchase >>> purchasesList is null ,refreshUnHandledPurchase is return");
            } else {
                /**
                 * 获取当前记录订单,和记录订单是否过期两个方法不会改变本地缓存数据，可以多次调用
                 */
                final Set<String> recordOrders = GooglePayManager.getRecordedOrders();
                boolean expired = GooglePayManager.isRecordExpired();
                for (Purchase p : purchaseList) {
                    if (p == null) {
                        continue;
                    }
                    // For example, with {X} recorded less than a day ago, subscription X is
                    // skipped. Once the record is older than a day, or for a subscription not in
                    // the set, the purchase is queued for reporting again.
                    if (p != null && GooglePayManager.isSubscription(p) && !expired) {
                        if (recordOrders.contains(p.getOrderId())) {
                            LLog.d(GooglePayManager.TAG, "should not HandleSubscriptions >>> ");
                        } else {
                            owner.manager.addUnHandledPurchase(p);
                            LLog.d(GooglePayManager.TAG, "refreshUnHandledPurchase >>> 缓存本地定时消费  end >>> " + p.toString());
                        }
                    } else {
                        owner.manager.addUnHandledPurchase(p);
                        LLog.d(GooglePayManager.TAG, "refreshUnHandledPurchase >>> 缓存本地定时消费  end >>> " + p.toString());
                    }
                }

                if(owner.forceRefresh) {
                    // 唤醒补单线程
                    owner.manager.signalWorker();
                }
            }
        }
    }
}
