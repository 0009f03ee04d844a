/*
 * Forwards game-defined logs and events to the Ali CP logger, tagging each with the current user
 * id, role id and server id. Every report path calls refreshReportContext first, which reads the
 * account manager and overwrites the shared id fields, then hands them to AliLogerCPManager. The
 * fields keep their last values when no user or role is present, so a report sent without a
 * current user still carries the previous identity.
 */
package com.galnotra.sdk.base.report.ali;

import android.text.TextUtils;

import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.logalihelper.AliLogerCPManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 阿里CP Log上报
 */
public class AliCpReporter extends BaseReporter {
	public String reportUid = "";
	public String roleId = "";
	public String serverId = "";
	/**
	 * Reassigned from SdkRuntime.getManager(0) on each refresh, so it holds null whenever that
	 * lookup returns null.
	 */
	public UserManager accountManager = null;
	
	/**
	 * 每次上报前，刷新配置
	 */
	private void refreshReportContext(){
		// Any exception is swallowed silently; if reading the user throws, the role fields are not
		// refreshed either.
		try {	
			String appKey = SdkRuntime.getInstance().getAppConfig().getAppId();
			accountManager = (UserManager) SdkRuntime.getInstance().getManager(0);
			// Without a manager or app id nothing is updated, and the fields keep whatever the
			// previous report left.
			if(accountManager==null || TextUtils.isEmpty(appKey)){
				return;
			}
			RoleInfo currRole = accountManager.getCurrentRole();
			User currUser = accountManager.getCurrentUser();
			if (currUser != null) {				
				this.reportUid = currUser.userInfo.getOpen_id();
				// An empty open id falls back to the app id and app uid joined by a dash, so app
				// id A1 and uid 42 give A1-42.
				if (TextUtils.isEmpty(this.reportUid)) {
					this.reportUid = appKey + "-" + currUser.getAppUid();
				}
			}			
			if (currRole != null) {				
				this.roleId = currRole.getRoleId();
				this.serverId = String.valueOf(currRole.getServerIdForReport());
			}					
		} catch (Exception e) {					
		}
	}	
	
	@Override
	public void onCreateInMainProcess() {
		
	}

	@Override
	public void onCreateInSdkProcess() {
		
	}

	@Override
	public void report(String name, String logInfoJson) {
		// Both the name and the JSON must be non-empty; otherwise nothing is sent and an error is
		// logged.
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(logInfoJson)) {
			try {
				refreshReportContext();
				AliLogerCPManager.getInstance().cpReportLog(name, reportUid, roleId, serverId, logInfoJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		LLog.e("AliCpReporter", "eventName or logInfoJson is null");
	}

	@Override
	public void report(String name, String channel, Map<String, String> map) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		
		try {
			// Values are taken from event_value1 to event_value5 in that order, only for keys
			// present; with just event_value1 and event_value3 the list has two entries, so the
			// third value moves to position two. The channel argument is not used.
			List<String> eventValues = new ArrayList<String>();
			if(map != null){
				if(map.containsKey("event_value1")){
					eventValues.add(map.get("event_value1"));
				}
				if(map.containsKey("event_value2")){
					eventValues.add(map.get("event_value2"));
				}
				if(map.containsKey("event_value3")){
					eventValues.add(map.get("event_value3"));
				}
				if(map.containsKey("event_value4")){
					eventValues.add(map.get("event_value4"));
				}
				if(map.containsKey("event_value5")){
					eventValues.add(map.get("event_value5"));
				}

			}
			refreshReportContext();
			AliLogerCPManager.getInstance().cpReportEvents(name, reportUid, roleId, serverId, eventValues);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportRegister() {
		try {
			UserManager manager = (UserManager) SdkRuntime.getInstance().getManager(0);
			User user = manager.getCurrentUser();
			// Sent as a NewReg event whose parameters come from toParamMap on the app uid; any
			// failure, such as having no current user, is printed and dropped.
			this.report("NewReg", "", toParamMap(new String[]{String.valueOf(user.getAppUid())}));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	@Override
	public void reportWithRoleInfo(RoleInfo roleInfo) {
		if (roleInfo == null) {
			return;
		}

		try {
			List<String> eventValues = new ArrayList<String>();
			// A null or empty role string is sent as an empty value.
			eventValues.add(TextUtils.isEmpty(roleInfo.toString()) ? "" : roleInfo.toString());
			refreshReportContext();
			// Role and server ids come from the given role rather than the refreshed fields, while
			// the user id still comes from the refresh.
			AliLogerCPManager.getInstance().cpReportEvents("role_info", reportUid, roleInfo.getRoleId(), String.valueOf(roleInfo.getServerIdForReport()), eventValues);
		} catch (Exception e) {			
		}
	}
}
