/*
 * Declares onLoginCallback, which receives a return code, a result Bundle and a login action
 * listener.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

public class LoginResultHandler {
    public void onLoginCallback(int retCode, Bundle data, BaseLoginStrategy.ActionResultListener onLoginResultListener) {
    }
}
