/*
 * Holds the state that concrete customer service classes read when they open a page: the calling
 * SDK object, a context, the locale, the role and the debug flag. Each setter only stores its
 * value. release drops the context and the caller but keeps the locale, role and debug flag.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.base.model.RoleInfo;

import java.util.Locale;

/**
 * 客服实现的基类。具体实现按类名加载（base.customerservice.psp.CustomerService），由 LilithSDK 转发调用；
 * 它记住调用方、语言和当前角色，子类据此打开客服页面。
 */
public abstract class CustomerServiceProxy implements CustomerServiceInterface {

    /**
     * All fields stay null or false until their setters run, so subclasses must cope with missing
     * values.
     */
    protected LilithSDK caller;
    protected Context context;
    protected Locale locale;
    protected RoleInfo roleInfo;
    protected boolean debug;

    public void setCaller(LilithSDK caller) {
        this.caller = caller;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void release() {
        this.context = null;
        this.caller = null;
    }

    @Override
    public void setCustomerServiceDebug(boolean isDebug) {
        this.debug = isDebug;
    }

    public void updateLocale(Locale locale) {
        this.locale = locale;
    }

    public void updateRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    @Override
    public abstract void setUpCustomerService(String guestToken, CustomerServiceListener listener);

    @Override
    public abstract void showCustomerServicePage(String type);
}
