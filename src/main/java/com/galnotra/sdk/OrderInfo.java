/*
 * A mutable holder for one order's result fields: code, order and product ids, pay URL, message,
 * callback URL and extra info. The fields are public, so the getters and setters are optional
 * access paths, and no value is validated.
 */
package com.galnotra.sdk;

public class OrderInfo {
    public int code;
    public String orderId;

    public String productId;

    public String payUrl;
    public String message;
    public String callbackUrl;
    public String extraInfo;//额外信息



    /**
     * Leaves every String field null and code at 0 until the fields or setters fill them.
     */
    public OrderInfo() {
    }


    /**
     * Copies all seven arguments in declaration order; callers must match this order, because six
     * of them are Strings and a swap would still compile.
     */
    public OrderInfo(int code, String orderId, String productId, String payUrl, String message, String callbackUrl, String extraInfo) {
        this.code = code;
        this.orderId = orderId;
        this.productId = productId;
        this.payUrl = payUrl;
        this.message = message;
        this.callbackUrl = callbackUrl;
        this.extraInfo = extraInfo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public int getCode() {
        return code;
    }
}
