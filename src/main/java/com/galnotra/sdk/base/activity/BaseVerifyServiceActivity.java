/*
 * Base for verification screens that report their outcome by broadcast. onCreate copies the
 * optional intent extras into fields, and each field keeps its default when its extra is absent;
 * the broadcast helpers read flag from those fields. A subclass sends the result with
 * sendResultBroadcast and then ends with finishWithResult, which adds the finish broadcast.
 */
package com.galnotra.sdk.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.ThreadedUpdateListener;

public abstract class BaseVerifyServiceActivity extends Activity {
	
	public static final String TAG = "BaseVerifyServiceActivity";
	public String serviceType = "";
	public String notifyUrl = "";
	public String context = "";
	public String flag = "";
	public boolean outside = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = this.getIntent();
		if (it.hasExtra("serviceType")) {
			serviceType = it.getStringExtra("serviceType");
		}
		if (it.hasExtra("notifyUrl")) {
			notifyUrl = it.getStringExtra("notifyUrl");
		}
		if (it.hasExtra("context")) {
			context = it.getStringExtra("context");
		}
		if (it.hasExtra("outside")) {
			outside = it.getBooleanExtra("outside", false);
		}
		// flag is added to both result broadcasts only when it is non-empty.
		if (it.hasExtra("flag")) {
			flag = it.getStringExtra("flag");
		}
	}
	
	/**
	 * Broadcasts type 36 first, then finishes both the given activity and this one.
	 */
	public void finishWithResult(Activity activity, boolean success) {
		sendSuccessBroadcast(success);
		activity.finish();
		this.finish();
	}
	
	/**
	 * Sends two broadcasts, the outside one first, then the SDK one. Callers finish the activity
	 * afterwards with finishWithResult, which sends the captcha state (type 36) once.
	 */
	public void sendResultBroadcast(Activity activity, boolean success, String token, String notifyResult, int scene) {
		// The action comes from getSdkDirName and the intent is limited to this app's package.
		// Type 32 carries success, and error_code holds scene only on failure.
		Intent verifyIntent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this.getApplicationContext()));
		verifyIntent.setPackage(getPackageName());
		verifyIntent.putExtra("type", 32);
		verifyIntent.putExtra("success", success);
		if (!TextUtils.isEmpty(token)) {
			verifyIntent.putExtra("token", token);
		}
		if (!TextUtils.isEmpty(notifyResult)) {
			verifyIntent.putExtra("notify_result", notifyResult);
		}
		if (!success) {
			verifyIntent.putExtra("error_code", scene);
		}
		if (!TextUtils.isEmpty(flag)) {
			verifyIntent.putExtra("flag", this.flag);
		}
		// The outside broadcast, type 1005 with the same fields, goes out before this one.
		sendVerifyBroadcast(success, token, notifyResult, scene);
		
		sendBroadcast(verifyIntent);
	}
	
	public void addActivityListener(ThreadedUpdateListener listener) {
		SdkRuntime.getInstance().addCallback(listener);
    }
    
    public void addActivityListener(ThreadedUpdateListener listener, int eventId) {
		SdkRuntime.getInstance().addCallbackWithCode(listener, eventId);
	}

	public void sendSuccessBroadcast(boolean success) {
		// This local variable shadows the String field context; unlike the other broadcasts, this
		// intent has no package set.
		Context context = SdkRuntime.getInstance().getContext();
		Intent finishIntent = new Intent(BroadcastActions.StorageNames.getSdkDirName(context));
		finishIntent.putExtra("type", 36);
		finishIntent.putExtra("success", success);
		sendBroadcast(finishIntent);
	}

	public void sendVerifyBroadcast(boolean success, String token, String notifyResult, int scene) {
		// Same payload as the type 32 broadcast, but with the outside action from
		// getOutsideDirName and type 1005.
		Intent verifyIntent = new Intent(BroadcastActions.StorageNames.getOutsideDirName(this.getApplicationContext()));
		verifyIntent.setPackage(getPackageName());
		verifyIntent.putExtra("type", 1005);
		verifyIntent.putExtra("success", success);
		if (!success) {
			verifyIntent.putExtra("error_code", scene);
		}
		if (!TextUtils.isEmpty(token)) {
			verifyIntent.putExtra("token", token);
		}
		if (!TextUtils.isEmpty(notifyResult)) {
			verifyIntent.putExtra("notify_result", notifyResult);
		}
		if (!TextUtils.isEmpty(flag)) {
			verifyIntent.putExtra("flag", this.flag);
		}
		sendBroadcast(verifyIntent);
	}

	public void removeActivityListener(ThreadedUpdateListener listener) {
		SdkRuntime.getInstance().removeListener(listener);
	}

		
}
