/*
 * Splits the generic onUpdate dispatch so that subclasses override two typed callbacks for the
 * switch-account result. Both callbacks do nothing unless overridden.
 */
package com.galnotra.sdk.base.observer;

import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * SDK observer of the UI-less build: code 6 (switch account result, sent as broadcast type 6) is
 * turned into {@link #onSwitchAccountFinish} or {@link #onSwitchAccountFailed}; every other code
 * goes to SDKObserver.
 */
public abstract class UILessSDKObserver extends SDKObserver {

    @Override
    public void onUpdate(int updateCode, Object... args) {
        // A first argument of false selects the failure shape. Anything else is read as the
        // success shape.
        if (updateCode == 6) {
            // Failure: (false, loginType, code); success: (appUid, appToken, loginType).
            if (args[0] instanceof Boolean && !(Boolean) args[0]) {
                onSwitchAccountFailed((LoginType) args[1], (Integer) args[2]);
            } else {
                onSwitchAccountFinish((Long) args[0], (String) args[1], (LoginType) args[2]);
            }
            // Returning here skips super, so SDKObserver never receives code 6.
            return;
        }
        super.onUpdate(updateCode, args);
    }

    public void onSwitchAccountFinish(long appUid, String appToken, LoginType loginType) {
    }

    public void onSwitchAccountFailed(LoginType loginType, int code) {
    }
}
