/*
 * Wraps a billing library response code; isSuccess is true only for the OK code, and every other
 * code counts as a failure.
 */
package com.galnotra.sdk;

import com.android.billingclient.api.BillingClient;

/**
 * 结算连接（或一次查询）的结果码，OK 表示成功。
 */
public class BillingInitResult {

    private final int code;

    public BillingInitResult(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == BillingClient.BillingResponseCode.OK;
    }
}
