/*
 * Sends the SDK's internal Ali logs: login, download, init, version and payment trace events, plus
 * error and debug entries passed in by tag. onAttachContext reads the app config, sets the trace
 * and debug switches and initialises the Ali logger, registering this object as its process
 * listener so the logger can obtain common parameters from buildingLLHReportArgs. Trace reports
 * run only when traceLogEnabled is set and debug entries only when debugLogEnabled is set, while
 * error entries are sent regardless. Post-login events carry a user id, role id and server id
 * taken from the account manager into the shared fields.
 */
package com.galnotra.sdk.base.report.ali;

import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.DeviceInfoCollector;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.logalihelper.AliLogApplication;
import com.galnotra.sdk.logalihelper.AliLogTrackInteriorManager;
import com.galnotra.sdk.logalihelper.logInterface.LogAliProcessListener;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * 阿里内部Log上报
 * 1. 内部上报(阿里)，Log Info
 * 2. 内部上报(阿里)，Debug Log
 * 3. 内部上报(阿里)，Trace Log
 * 4. 内部上报(阿里)，Error Log
 */
public class AliTrackInteriorReporter extends BaseReporter implements LogAliProcessListener {
	/**
	 * Written by refreshReportContext; stays empty until a current user has been seen.
	 */
	public String reportUid = "";
	/**
	 * Written by refreshReportContext and reportEndLogin; keeps the last role's id once no role is
	 * current.
	 */
	public String roleId = "";
	public String serverId = "";
	/**
	 * Both switches stay false until onAttachContext reads the config, so trace and debug reports
	 * sent earlier are dropped.
	 */
	public boolean traceLogEnabled = false;
	public boolean debugLogEnabled = false;
    /**
     * Read from the app config in onAttachContext and passed to the logger initialisation.
     */
    public boolean isParkWay = false;

	private String emptyIfNull(String s) {
		return TextUtils.isEmpty(s) ? "" : s;
	}

	/**
	 * 每次上报前，刷新配置
	 */
	private void refreshReportContext(){
		// The open id is preferred as the user id; when empty it becomes app id, a dash and app
		// uid. Failures are printed and leave later fields as they were.
		try {
			String appKey = SdkRuntime.getInstance().getAppConfig().getAppId();
			UserManager accountManager = (UserManager) SdkRuntime.getInstance().getManager(0);
			if(accountManager==null || TextUtils.isEmpty(appKey)){
				return;
			}
			RoleInfo currRole = accountManager.getCurrentRole();
			User currUser = accountManager.getCurrentUser();
			if (currUser != null) {
				this.reportUid = currUser.userInfo.getOpen_id();
				if (TextUtils.isEmpty(this.reportUid)) {
					this.reportUid = appKey + "-" + currUser.getAppUid();
				}
			}
			if (currRole != null) {
				this.roleId = currRole.getRoleId();
				this.serverId = String.valueOf(currRole.getServerIdForReport());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateInMainProcess() {
		
	}

	@Override
	public void onCreateInSdkProcess() {

	}

	@Override
	public void onAttachContext(Context context) {
		try {
			String gameId = SdkRuntime.getInstance().getAppConfig().getGameId();
			String channelId = SdkRuntime.getInstance().getAppConfig().getChannelId();
			String packName = SdkRuntime.getInstance().getAppConfig().getPackName();
			String currentLanguage = AppUtils.getAppLocale(SdkRuntime.getInstance().getContext()).getLanguage();
			String sdkVersion = AppUtils.getSDKVersionName(LilithSDK.getInstance().getApplication());
			isParkWay =SdkRuntime.getInstance().getAppConfig().isParkWayEnvState();
			traceLogEnabled = SdkRuntime.getInstance().getAppConfig().isSDKTraceLogReport();
			debugLogEnabled = StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG);
			// The park-way key is passed as the logger's host argument, while the platform URL
			// comes from the SDK host config.
			String sdkHostURL = SdkRuntime.getInstance().getParkWayKey();
			String appID = SdkRuntime.getInstance().getAppConfig().getAppId();
			String platformURL =SdkRuntime.getInstance().getAppConfig().getSdkHostUrl();
			// The log token goes to the SDK host on the port the SDK's own requests use (the debug
			// port when one is set).
			int port = BroadcastActions.ApiEndpoints.getPort();
			// The port is appended only when a host is set and the port differs from the HTTPS
			// port; a host h with port 8443 gives h:8443 if 8443 is not that port.
			if (!TextUtils.isEmpty(platformURL) && port != BroadcastActions.ApiEndpoints.HTTPS_PORT) {
				platformURL = platformURL + ":" + port;
			}
			String lschannelID = SdkRuntime.getInstance().getAppConfig().getChannelId();
			// The listener is in place before the logger is initialised, so the argument maps
			// below are available from the start.
			AliLogerLocalParmsCenter.getInstance().setLogProcessListener(this);
			AliLogApplication.getInstance().loggerSDKInit(LilithSDK.getInstance().getApplication(),platformURL, sdkHostURL, appID, lschannelID,gameId,currentLanguage,sdkVersion,channelId,packName,isParkWay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The SDK's own fields (app, game, channel, package, env and versions) go with the logs; the
	 * device ids are left out, as this runs on the main thread too.
	 */
	@Override
	public Map<String, String> buildingLLHReportArgs() {
		Map<String, String> args = new HashMap<String, String>();
		DeviceInfoCollector helper = SdkRuntime.getInstance().getHelper();
		// Minimal params go in first; a non-empty field from the list below replaces any value
		// under the same key, while an empty one leaves it untouched.
		helper.addMinimalParams(args, null);
		String[] fields = {"game_id", helper.gameId, "channel_id", helper.channelId, "pack_name", helper.packName,
				"app_version", helper.appVersion, "sdk_version", helper.sdkVersion, "os_version", helper.osVersion,
				"env_id", SdkRuntime.getInstance().getParkWayKey()};
		// The array holds key and value pairs, index i the key and i + 1 its value, so it must
		// keep an even length.
		for (int i = 0; i < fields.length; i += 2) {
			if (!TextUtils.isEmpty(fields[i + 1])) {
				args.put(fields[i], fields[i + 1]);
			}
		}
		return args;
	}

	@Override
	public Map<String, String> buildingInstallArgs() {
		// Install reports get the same freshly built map as other logs.
		return buildingLLHReportArgs();
	}

	@Override
	public void onDestroyInSdkProcess() {
		// Releases the logger set up in onAttachContext.
		AliLogApplication.getInstance().loggerUnInit();
	}

	@Override
	public void reportBeginLogin(int type, String uname) {
		if (!this.traceLogEnabled)
			return;

		try {
			HashMap<String, String> logInfo = new HashMap<String, String>();
			logInfo.put("login_type", String.valueOf(type));
			// A null login name is sent as an empty string.
			logInfo.put("login_id", emptyIfNull(uname));
			AliLogTrackInteriorManager.getInstance().uploadLoginBeforeInteriorLog("begin_login", "login",logInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportDownload(String fileName, int payload, String startTime, String endTime, boolean isOk) {
		if (!this.traceLogEnabled)
			return;

		HashMap<String, String> logInfo = new HashMap<String, String>();
		logInfo.put("file_name", fileName);
		logInfo.put("file_size", String.valueOf(payload));
		// A null start time becomes the text null through String.valueOf; the end time is recorded
		// only for a successful download.
		logInfo.put("start_time", String.valueOf(startTime));
		if (isOk) {
			logInfo.put("end_time", endTime == null ? "" : endTime);
		}
		logInfo.put("result", String.valueOf(isOk));
		AliLogTrackInteriorManager.getInstance().uploadLoginBeforeInteriorLog("download", "download",logInfo);

	}

	@Override
	public void reportEndLogin(int type, String uname, String uid, boolean isOk) {
		if (!this.traceLogEnabled)
			return;

		HashMap<String, String> logInfo = new HashMap<String, String>();
		logInfo.put("login_type", String.valueOf(type));
		logInfo.put("login_id", uname);
		// The isOk flag is sent under first_login.
		logInfo.put("first_login", String.valueOf(isOk));
		try {
			// When a role is current its id and server id replace the shared fields; otherwise the
			// values from an earlier report are sent.
			UserManager accountManager = (UserManager) SdkRuntime.getInstance().getManager(0);
			if (accountManager != null) {
				RoleInfo currRole = accountManager.getCurrentRole();
				if (currRole != null) {
					logInfo.put("role_info", currRole.toString());
					this.roleId = currRole.getRoleId();
					this.serverId = String.valueOf(currRole.getServerIdForReport());
				}
				String appId = SdkRuntime.getInstance().getAppConfig().getAppId();
				User currUser = accountManager.getCurrentUser();
				if (currUser != null) {
					// The uid argument is replaced by app id, dash and app uid whenever a user
					// exists, without the open id that refreshReportContext prefers; the user's
					// token and uid also go to the logger's parameter center.
					uid = appId + "-" + currUser.getAppUid();
					AliLogerLocalParmsCenter.getInstance().setAppToken(currUser.getAppToken());
					AliLogerLocalParmsCenter.getInstance().setAppUid(String.valueOf(currUser.getAppUid()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If no user is found, the caller's uid is sent unchanged.
		AliLogTrackInteriorManager.getInstance().uploadLoginAfterInteriorLog("end_login", "login",uid,roleId,serverId,logInfo);
	}

	@Override
	public void reportGetVersion() {
		if (!this.traceLogEnabled)
			return;

		try {
			// Version checks and init are logged as pre-login events with an empty second
			// argument.
			AliLogTrackInteriorManager.getInstance().uploadLoginBeforeInteriorLog("get_version","");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportInit() {
		if (!this.traceLogEnabled)
			return;

		try {
			AliLogTrackInteriorManager.getInstance().uploadLoginBeforeInteriorLog("init","");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportPayFailed() {
		if (!this.traceLogEnabled)
			return;

		try {
			// Payment events refresh the user, role and server fields first so they describe the
			// current account.
			refreshReportContext();

			AliLogTrackInteriorManager.getInstance().uploadLoginAfterInteriorLog("purchase_fail", "pay",reportUid,roleId,serverId,"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportPaySuccess() {
		if (!this.traceLogEnabled)
			return;

		try {
			refreshReportContext();
			AliLogTrackInteriorManager.getInstance().uploadLoginAfterInteriorLog("purchase_success", "pay",reportUid,roleId,serverId,"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportPrePay() {
		if (!this.traceLogEnabled)
			return;

		refreshReportContext();
		// This payment report has no try block, so an exception from the upload reaches the
		// caller.
		AliLogTrackInteriorManager.getInstance().uploadLoginAfterInteriorLog("pre_purchase", "pay",reportUid,roleId,serverId,"");
	}

	@Override
	public void reportTraceLog(String tag, String msg, int errCode, String extra) {
		// errCode picks the channel: 0 is a trace entry gated by traceLogEnabled, 1 an error entry
		// sent regardless, 2 a debug entry gated by debugLogEnabled; any other code sends nothing.
		// A return inside a case leaves the method, not only the switch.
		switch (errCode) {
			case 0:
				try {
					if (!this.traceLogEnabled)
						return;
					AliLogTrackInteriorManager.getInstance().uploadLoginBeforeInteriorLog(tag, msg, extra);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 1:
				try {

					AliLogTrackInteriorManager.getInstance().uploadErrorlog(tag, msg, extra);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:
				try {
					if (!this.debugLogEnabled)
						return;
					AliLogTrackInteriorManager.getInstance().uploadDebuglog(tag,msg,extra);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

}
