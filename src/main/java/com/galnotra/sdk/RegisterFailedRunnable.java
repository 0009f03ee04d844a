/*
 * Posted to the main thread after a registration fails with error 150. It shows an error toast,
 * then opens an activation-code dialog whose listener resends the registration. The handler,
 * params, request code and cookie are kept unchanged so RetryRegisterListener can rebuild the
 * request.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Map;

public class RegisterFailedRunnable implements Runnable
{
	public final Activity activity;
	public final Map params;
	public final int requestCode;
	public final Bundle cookie;
	
	public final RegisterHandler registerHandler;
	
	public RegisterFailedRunnable(RegisterHandler handler, Activity activity, Map params, int requestCode, Bundle cookie) {
		registerHandler = handler;
		this.activity = activity;
		this.params = params;
		this.requestCode = requestCode;
		this.cookie = cookie;
	}
	@Override
	public void run() {
		// isForeign chooses which of the two resource names supplies the message text.
		CustomToast.makeText(SdkRuntime.getInstance().getContext(), 
				ValidationUtils.getStringResource(SdkRuntime.getInstance().getContext(), 
				SdkRuntime.getInstance().isForeign(), 
				"lilith_sdk_abroad_err_acti_not_correct", 
				"lilith_sdk_domestic_err_acti_not_correct"), 
				Toast.LENGTH_SHORT).show();
		// 激活码错误

		ActivateCodeDialog acDialog = new ActivateCodeDialog(activity, new RetryRegisterListener(this));
		acDialog.show();
	}
}
