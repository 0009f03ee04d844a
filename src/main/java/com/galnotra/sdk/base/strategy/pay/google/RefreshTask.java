/*
 * Posted by refreshUnHandled onto the work handler. The unhandled map is emptied before the query,
 * so without a billing manager it stays empty. The refill happens later in RefreshCallback, which
 * also receives forceRefresh.
 */
package com.galnotra.sdk.base.strategy.pay.google;

/**
 * 清空未处理的订单缓存, 并重新查询未处理的订单
 */
public class RefreshTask implements Runnable
{

    public final GooglePayManager manager;
    public final boolean forceRefresh;

    public RefreshTask(GooglePayManager managerInstance, boolean forceRefresh) {
        this.manager = managerInstance;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        GooglePayManager.getUnHandledPurchases(manager).clear();
        if (GooglePayManager.getBillingManager(manager) == null) {
            return;
        }
        try {
            GooglePayManager.getBillingManager(manager).queryPurchases2(new RefreshCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
