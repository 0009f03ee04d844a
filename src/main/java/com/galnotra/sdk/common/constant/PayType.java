/*
 * Payment channels, each tagged with an integer payType code that parseValue maps back to a
 * constant.
 */
package com.galnotra.sdk.common.constant;

import java.io.Serializable;

/**
 * 支付类型
 */
public enum PayType implements Serializable {
    TYPE_NONE(-1), // 没有支付
    TYPE_GOOGLE(2), // Google支付
    TYPE_ALI(3), // 支付宝支付
    TYPE_WECHAT(4), // 微信支付
    TYPE_UNION(5), // 银联支付
    TYPE_PLAY_PHONE(6),
    TYPE_MY_CARD(7), //MyCard
    TYPE_PAYSSION(8),
    TYPE_HUAWEI_ABROAD(9), //华为海外支付
    TYPE_PAYPAL(10), //Paypal
    TYPE_VOUCHER(100), // 彩虹糖支付
    /**
     * Codes are not in declaration order, since 15 follows 100 here. Every code is distinct, so
     * the lookup result does not depend on position.
     */
    TYPE_SAMSUNG(15),
    TYPE_ALI_ACL(101), //支付宝海外扣款
    ;

      public int payType;

    PayType(int payType) {
        this.payType = payType;
    }

    /**
     * Linear scan that returns the constant with this code, or null for an unlisted value such as
     * 1.
     */
    public static PayType parseValue(int value) {
        PayType[] typeValues = PayType.values();
        if (typeValues == null) {
            return null;
        }

        for (PayType typeItem : typeValues) {
            if (typeItem.getPayType() == value) {
                return typeItem;
            }
        }

        return null;
    }

    public int getPayType() {
        return this.payType;
    }
}
