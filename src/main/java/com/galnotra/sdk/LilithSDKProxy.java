/*
 * Base class for the region proxies. The owning SDK is injected through setCaller during
 * initProxy, and getRemoteService goes back through that reference. Lifecycle report hooks are
 * no-ops for subclasses to override, and phone association opens its own activity.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.galnotra.sdk.base.activity.PhoneAssociateActivity;

public abstract class LilithSDKProxy extends LilithSDKBase implements AbstractLilithSDK.Caller {
    public AbstractLilithSDK getSdk() {
        return sdk;

    }

    public AbstractLilithSDK sdk;

    /**
     * Returns null until setCaller has run, because sdk starts out null.
     */
    public RemoteService getRemoteService() {
        AbstractLilithSDK sdk = getSdk();
        if (sdk == null) {
            return null;
        }
        return sdk.getRemoteService();
    }

    @Override
    public void setCaller(AbstractLilithSDK sdk) {
        this.sdk = sdk;
    }

    //------- 分析日志上报 -----------------------
    @Override
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {
    }

    @Override
    public void reportOnCreate(Activity activity) {
    }

    @Override
    public void reportOnNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void reportPause(Activity activity) {
    }

    @Override
    public void reportResume(Activity activity) {
    }

    @Override
    public void reportStart(Activity activity) {
    }

    @Override
    public void reportStop(Activity activity) {
    }

    /**
     * A null activity is ignored. Otherwise the activity starts PhoneAssociateActivity with an
     * explicit Intent.
     */
    @Override
    public void startAssociatePhone(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PhoneAssociateActivity.class));
        }
    }
}
