/*
 * Resends a registration once any button in the activation-code dialog is clicked. It reuses the
 * stored request code and cookie and sends a copy of the old params with the current activation
 * code.
 */
package com.galnotra.sdk;

import java.util.HashMap;
import java.util.Map;

public class RetryRegisterListener implements CommonDialog.ButtonClickListener
{
	public final RegisterFailedRunnable runnable;
	
	public RetryRegisterListener(RegisterFailedRunnable runnable) {
		this.runnable = runnable;
	}
	@Override
	public void onButtonClick(CommonDialog dialog, int type) {
		dialog.dismiss();
		// Copying leaves the runnable's params unchanged. Unlike register, this path puts a stored
		// activation code in even when it is empty.
		Map<String, String> newData = new HashMap<String, String>();
		if (runnable.params != null) {
			newData.putAll(runnable.params);
		}
		UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
		if (userManager.contains("activate_code")) {
			String acti = userManager.getString("activate_code");
			newData.put("activation_code", acti);
		}
		runnable.registerHandler.sendRequestWithBundle(runnable.requestCode, newData, runnable.cookie);
	}	
}
