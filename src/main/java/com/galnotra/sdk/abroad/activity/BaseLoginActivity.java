/*
 * Base class for login chooser screens. addLoginButton places each strategy's button and routes
 * its clicks through interceptLoginClick. A strategy's pre-login step ends in onLoginSucceeded or
 * onLoginFailed. After a success a "connecting" dialog stays up until loginCallback hears the
 * server result. The listener is registered only between onResume and onPause. loadingDialog is
 * shared by every step, and each step closes the previous dialog before it shows or reports
 * anything.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.ErrorToastHelper;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.MaintenanceNotifier;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the login chooser screens: adds one button per login strategy, lets subclasses veto a
 * button click, and reports the login that follows to the game by broadcast.
 */
public abstract class BaseLoginActivity extends BaseActivity implements BaseLoginStrategy.LoginCallback {

    public static final String TAG = "BaseLoginActivity";

    /**
     * The dialog that dismissLoading closes; onLoginSucceeded replaces it with a new one, so at
     * most one is tracked at a time.
     */
    public LoadingDialog loadingDialog;

    /**
     * Result of the server login that a strategy starts after its own pre-login step.
     */
    public final AccountApiCallback loginCallback = new MaintenanceNotifier(this) {
        // Only called while the screen is resumed, because the listener is added in onResume and
        // removed in onPause.
        @Override
        public void onSuccessHandled(int code, Map<String, String> params, JSONObject data) {
            dismissLoading();
            // The connecting dialog is closed before the broadcast, because releaseSdkCallbacks
            // may end the screen.
            broadcastLoginSuccess();
        }

        @Override
        public void onFailureHandled(int code, Map<String, String> params, JSONObject data) {
            dismissLoading();
            LLog.d(TAG, "Login failed, errCode = " + code);
            // The pre-login step already succeeded here, so this failure is the server's answer
            // and is shown to the player as a toast.
            ErrorToastHelper.showLoginError(BaseLoginActivity.this, code);
        }
    };

    /**
     * Called before a strategy button starts its login; returning true swallows the click.
     */
    public boolean interceptLoginClick(View view, BaseLoginStrategy strategy) {
        // Subclasses override this; the default lets every click go on to the strategy's login.
        return false;
    }

    /**
     * Adds the strategy's login button to the group (with the given layout params when not null);
     * a null strategy or a strategy without a button adds nothing.
     */
    public void addLoginButton(BaseLoginStrategy strategy, ViewGroup group, ViewGroup.LayoutParams params) {
        // A null group also returns before the interceptor is set, so the strategy is left
        // unchanged.
        if (strategy == null || group == null) {
            return;
        }
        // The interceptor is set before the button is created, so every later click of that
        // strategy's button first asks interceptLoginClick.
        strategy.setExternalClickListener(new BaseLoginStrategy.ClickInterceptor() {
            @Override
            public boolean onClick2(View v, BaseLoginStrategy s) {
                return interceptLoginClick(v, s);
            }
        });
        // Even when no button comes back, the interceptor set above stays on the strategy.
        View button = strategy.createLoginButton();
        if (button == null) {
            return;
        }
        if (params != null) {
            group.addView(button, params);
        } else {
            group.addView(button);
        }
    }

    @Override
    public void onLoginSucceeded(int errCode, Map<String, String> info, BaseLoginStrategy strategy) {
        // The pre-login step is done; the server login now runs and ends in loginCallback.
        dismissLoading();
        // Any earlier dialog was dismissed just above, so replacing the field never leaves an
        // untracked dialog on screen; loginCallback closes this one.
        loadingDialog = new LoadingDialog(this).setMessage(R.string.lilith_sdk_abroad_connecting);
        loadingDialog.show();
    }

    @Override
    public void onLoginFailed(int errCode, Map<String, String> info, BaseLoginStrategy strategy) {
        dismissLoading();
        // The failure is only logged here; no toast is shown, unlike a server failure in
        // loginCallback.
        LLog.d(TAG, "Pre login failed, errCode = " + errCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the screen in front hears login results, so a screen opened on top (RegisterActivity)
        // does not report the same login twice.
        addActivityListener(loginCallback, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the add in onResume, so a paused screen never receives the result.
        removeActivityListener(loginCallback);
    }

    /**
     * This does nothing when no dialog was created yet or the dialog is already closed, so any
     * callback may call it.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Broadcasts the logged-in user (type 3) to this package and closes the SDK screens; nothing
     * is sent when no user is set.
     */
    private void broadcastLoginSuccess() {
        // Manager 0 is cast to UserManager; the user it holds is the one the server login just
        // stored.
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
            intent.putExtra("type", 3);
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());
            // This limits delivery to receivers in the app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            // This runs only after the broadcast has gone out, and only when a user exists.
            BaseActivity.releaseSdkCallbacks();
        }
    }
}
