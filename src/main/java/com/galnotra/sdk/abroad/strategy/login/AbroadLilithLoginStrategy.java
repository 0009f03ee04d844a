/*
 * Name-and-password login strategy whose chooser button shows the account logo and the "account
 * login" text. All login behaviour comes from LilithLoginStrategy, and only the button is defined
 * here.
 */
package com.galnotra.sdk.abroad.strategy.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.strategy.login.LilithLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * Account (name and password) login of the overseas build, with its login button.
 */
public class AbroadLilithLoginStrategy extends LilithLoginStrategy {

    public AbroadLilithLoginStrategy(Activity activity, LoginType type, LoginCallback listener) {
        super(activity, type, listener);
    }

    @Override
    public View createButtonView(int index) {
        // The index is not used, so every call builds the same button.
        Activity activity = getActivity();
        // Returns null when the strategy no longer has an activity;
        // BaseLoginActivity.addLoginButton adds nothing for a null button.
        if (activity == null) return null;
        CommonLoginButton v = new CommonLoginButton(activity);
        v.setBackgroundResource(R.drawable.lilith_sdk_abroad_lilith_logo);
        v.setText(R.string.lilith_sdk_new_login_account);
        // Wrap-content params are set here, and addLoginButton keeps them unless the caller passes
        // its own.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }
}
