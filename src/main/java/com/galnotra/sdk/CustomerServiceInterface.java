/*
 * The calls a customer service implementation offers: a debug switch, setup with a guest token and
 * a listener, and opening a page of a given type.
 */
package com.galnotra.sdk;

/**
 * 客服接口：游戏通过 LilithSDK 打开客服页面。
 */
public interface CustomerServiceInterface {

    void setCustomerServiceDebug(boolean isDebug);

    void setUpCustomerService(String guestToken, CustomerServiceListener listener);

    void showCustomerServicePage(String type);

    /**
     * Listener handed to the customer service when it is set up.
     */
    interface CustomerServiceListener {
    }
}
