/*
 * Invisible screen that binds another login type to the current user. onCreate builds the strategy
 * for the "bind_type" extra, registers bindCallback and starts the bind. The strategy's
 * third-party step reports through onLoginSucceeded/onLoginFailed, and the server's bind answer
 * arrives in bindCallback. Every end path sends one type 4 broadcast and finishes the screen. A
 * missing type, a failed strategy creation or a failed third-party step all take the same failure
 * path.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UpdateEventListener;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Invisible screen that binds the login type given as "bind_type" to the current user through
 * that type's strategy, then reports the result by broadcast (type 4) and finishes.
 */
@NotifyLifeCycle
public class BindActivity extends BaseActivity implements BaseLoginStrategy.LoginCallback {

    public static final String TAG = "BindActivity";

    /**
     * Stays null when the extra is missing or the factory creates no strategy for the type;
     * onCreate then reports a failure at once.
     */
    public BaseLoginStrategy bindStrategy;

    /**
     * Registered in onCreate only after a strategy exists and removed in onDestroy.
     */
    public final UpdateEventListener bindCallback = new UpdateEventListener() {
        @Override
        public void onSuccessWithData(int apiCode, Map<String, String> data, JSONObject extensionObj) {
            LLog.d(TAG, "Bind success...");
            broadcastBindSuccess();
        }

        @Override
        public void onFailedWithData(int errorCode, Map<String, String> data, JSONObject extensionObj) {
            LLog.d(TAG, "Bind failed, errCode = " + errorCode);
            broadcastBindFailure();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which gives a translucent screen an empty transparent view.
        setTranslucent(true);
        super.onCreate(savedInstanceState);
        // The extra must hold a LoginType, because the cast fails for any other serializable
        // value.
        LoginType bindType = (LoginType) getIntent().getSerializableExtra("bind_type");
        if (bindType != null) {
            bindStrategy = StrategyFactory.getInstance().createLoginStrategy(this, bindType, this);
        }
        // This covers both a missing "bind_type" and a factory that returns null; in both cases no
        // listener is added and startBind is never called.
        if (bindStrategy == null) {
            broadcastBindFailure();
            return;
        }
        // The listener is added before startBind, so an answer that arrives quickly is not lost.
        addActivityListener(bindCallback, 0);
        bindStrategy.startBind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs even on the early-failure path, where the listener was never added.
        removeActivityListener(bindCallback);
    }

    @Override
    public void onLoginSucceeded(int errCode, Map<String, String> info, BaseLoginStrategy strategy) {
        // The third-party step is done; the bind request goes on and ends in bindCallback.
    }

    @Override
    public void onLoginFailed(int errCode, Map<String, String> info, BaseLoginStrategy strategy) {
        LLog.d(TAG, "Pre bind failed, errCode = " + errCode);
        // A failed third-party step ends the screen here, so bindCallback is never reached.
        broadcastBindFailure();
    }

    /**
     * Success needs a current user; without one the result is reported as a failure.
     */
    private void broadcastBindSuccess() {
        // Manager 0 holds the current user, which is read after the bind so the broadcast carries
        // its credentials.
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user == null) {
            broadcastBindFailure();
            return;
        }
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 4);
        intent.putExtra("success", true);
        intent.putExtra("uid", user.getAppUid());
        intent.putExtra("token", user.getAppToken());
        intent.putExtra("login_type", user.getLoginType());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // Finishing follows every broadcast, so one launch reports exactly one result.
        finish();
    }

    private void broadcastBindFailure() {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        // The failure broadcast carries only type and success=false, with no uid or token.
        intent.putExtra("type", 4);
        intent.putExtra("success", false);
        sendBroadcast(intent);
        finish();
    }
}
