/*
 * Runs one login-strategy action described by intent extras on a transparent screen, then reports
 * the result and finishes. onCreate picks a handler from action_type and action_id, shows a
 * loading dialog for most actions, and passes itself as the listener. The strategy's answer comes
 * back through onResult, which maps the code, forwards it to SdkRuntime under the callback key,
 * clears SDK callbacks and finishes. Re-auth (action 4) ends through the login callbacks instead.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.LoginResultHandler;

import java.util.Map;

@NotifyLifeCycle
public class ActionHandleActivity extends BaseActivity implements BaseLoginStrategy.ActionResultListener, BaseLoginStrategy.LoginCallback {

    public BaseLoginStrategy loginStrategy;
    public LoadingDialog loadingDialog;
    public int actionId;
    public String callbackKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because BaseActivity.onCreate reads this flag to install the
        // transparent content view.
        this.setTranslucent(true);
        super.onCreate(savedInstanceState);

        Intent it = this.getIntent();
        if (it == null) {
            this.onResult(false, -1, null);
            return;
        }

        // A missing action_id gives 0, which no case matches, so the flow ends as a failure unless
        // the Twitter branch takes it.
        actionId = it.getIntExtra("action_id", 0);
        if (it.hasExtra("action_callback_key")) {
            callbackKey = it.getStringExtra("action_callback_key");
        }

        // An empty bundle stands in for a missing one, so every handler below receives non-null
        // params.
        Bundle params = it.getBundleExtra("action_bundle");
        if (params == null) {
            params = new Bundle();
        }

        // Twitter actions go through TwitterShareStrategy, loaded by class name; any failure there
        // ends the flow as a failure with code -1.
        LoginType loginType = (LoginType) it.getSerializableExtra("action_type");
        if (loginType == LoginType.TYPE_TWITTER_LOGIN) {
            try {
                LoginResultHandler twitterHandler = (LoginResultHandler) Class.forName("com.galnotra.sdk.TwitterShareStrategy").newInstance();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Any earlier dialog is dismissed first, so only one is showing.
                loadingDialog = new LoadingDialog(this , true);
                
                String loadingStr = ValidationUtils.getStringResource(
				                    SdkRuntime.getInstance().getContext(),
				                    SdkRuntime.getInstance().isForeign(),
				                    "lilith_sdk_abroad_connecting",
				                    "lilith_sdk_domestic_loading");
				if (!TextUtils.isEmpty(loadingStr)) {
			    	loadingDialog.setMessage(loadingStr);
			    } else {
			    	loadingDialog.setMessageVisibility(View.GONE);
			    }
			    loadingDialog.show();
                twitterHandler.onLoginCallback(actionId, params, this);
            } catch (Exception e) {
                e.printStackTrace();
                this.onResult(false, -1, null);
            }
            return;
        }

        // Built with this activity as both context and login callback; a null strategy ends the
        // flow with failure code -1.
        loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, loginType, this);
        if (loginStrategy == null) {
            // 无有效策略
            this.onResult(false, -1, new Bundle());
            return;
        }

        // These ids run through doAction behind a loading dialog and report back through onResult;
        // id 4 starts re-auth without a dialog.
        switch (actionId) {
        case 1:
        case 2:
        case 3:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 17:
        case 18:
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new LoadingDialog(this , true);
            String loadingStr = ValidationUtils.getStringResource(
			                    SdkRuntime.getInstance().getContext(),
			                    SdkRuntime.getInstance().isForeign(),
			                    "lilith_sdk_abroad_connecting",
			                    "lilith_sdk_domestic_loading");
			if (!TextUtils.isEmpty(loadingStr)) {
		    	loadingDialog.setMessage(loadingStr);
		    } else {
		    	loadingDialog.setMessageVisibility(View.GONE);
		    }
		    loadingDialog.show();
            loginStrategy.doAction(actionId, params, this);
            break;
        case 4:
            // subaction_id defaults to 0, and the callback key is copied into params under
            // action_callback_key only when one was given.
            int subActionId = it.getIntExtra("subaction_id", 0);
            if (callbackKey != null) {
                params.putString("action_callback_key", callbackKey);
            }
            loginStrategy.startActionReAuth(subActionId, params);
            break;
        default:
            this.onResult(false, -1, null);
            return;

        }
    }

    @Override
    public void onLoginFailed(int type, Map<String, String> info, BaseLoginStrategy strategy) {
        // Only the re-auth action finishes here; for the other actions these callbacks do nothing
        // and onResult ends the activity.
        if (actionId == 4) {
            releaseSdkCallbacks();
            finish();
        }
    }

    @Override
    public void onLoginSucceeded(int type, Map<String, String> info, BaseLoginStrategy strategy) {
        if (actionId == 4) {
            releaseSdkCallbacks();
            finish();
        }
    }

    @Override
    public void onResult(boolean isSuccess, int code, Bundle data) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (!TextUtils.isEmpty(callbackKey)) {
            // The code is collapsed for the remote caller: -20 becomes 6, 0 stays 0 and anything
            // else becomes -1, e.g. 3 gives -1. Without a callback key nothing is forwarded.
            if (code == -20) {
                code = 6;
            } else {
                code = code == 0 ? 0 : -1;
            }
            SdkRuntime.getInstance().onRemoteResult(callbackKey, isSuccess, code, data);
        }

        releaseSdkCallbacks();
        // The action is over; the transparent screen must not stay over the game.
        finish();
    }
    

    @Override
    public void onResume() {
    	super.onResume();
    	// Runs on every resume, including the first one right after onCreate.
    	if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
