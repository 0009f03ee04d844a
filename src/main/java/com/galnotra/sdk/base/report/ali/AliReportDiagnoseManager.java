/*
 * Runs an Ali diagnostic log upload when invoked by name. invoke accepts only reportDiagnose with
 * region, language, domain and a callback, and uploadDiagnose initialises the diagnose manager
 * with a bridge to that callback before starting the upload.
 */
package com.galnotra.sdk.base.report.ali;

import com.galnotra.sdk.AbstractInvocable;
import com.galnotra.sdk.ReportCallbacks;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.logalihelper.AliLogerDiagnoseManager;
import com.galnotra.sdk.logalihelper.base.AliLogerInteriorCallBack;

public class AliReportDiagnoseManager extends AbstractInvocable{
	public static final String TAG = "AliReportDiagnoseManager";
	
	@Override
	public void onCreate() {
	}

	/**
	 * 调用阿里诊断上报
	 */
	private void uploadDiagnose(String regionTxt, String langTxt, String domain, final ReportCallbacks.Callback callback) {
		// Initialisation with this bridge precedes the upload in each call; the bridge forwards
		// onSuccess and onFailure to the caller unchanged.
		AliLogerDiagnoseManager.getInstance().AliLogerDiagnoseManagerInit(SdkRuntime.getInstance().getContext(), new AliLogerInteriorCallBack() {
			@Override
			public void onSuccess() {
				callback.onSuccess();
			}

			@Override
			public void onFailure() {
				callback.onFailure();
			}
		});

		AliLogerDiagnoseManager.getInstance().uploadInteriorLog(regionTxt, langTxt, domain);
	}
	
	@Override
	public void onDestroy() {
	}

	@Override
	public Object invoke(String method, Object... args) {
		if ("reportDiagnose".equals(method)) {
			// Arguments are cast by position, so fewer than four, or wrong types, throw before
			// anything is uploaded. Other method names are ignored and every call returns null.
			uploadDiagnose((String) args[0], (String) args[1], (String) args[2], (ReportCallbacks.Callback) args[3]);
		}
		return null;
	}
}
