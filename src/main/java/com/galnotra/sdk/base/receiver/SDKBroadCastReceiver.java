/*
 * Receives broadcasts on the SDK's own action name and dispatches on the integer "type" extra.
 * Most cases repackage intent extras into positional arguments for
 * ObserverRegistry.notifyObservers, with the type itself as the first argument. Other cases act
 * directly on LilithSDK: they report login, pay and download results, quit processes, store the
 * init config or captcha state, or save flags to SharedPreferences. Observers depend on the order
 * and types of those arguments, so changing a case changes what they receive. configParmsInfo is
 * the only state kept here, and it is set when an init-success broadcast arrives.
 */
package com.galnotra.sdk.base.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.AbstractInvocable;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.LazyRegistry;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.ObserverRegistry;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONObject;

public class SDKBroadCastReceiver extends BroadcastReceiver {
    public static final String TAG = "SDKBroadCastReceiver";
    public ObserverRegistry eventCallback;
    /**
     * Holds the config from the last successful init broadcast (type 10000001) and stays null
     * until then.
     */
    public ConfigParmsInfo configParmsInfo = null;

    public SDKBroadCastReceiver(ObserverRegistry eventCallback){
        this.eventCallback = eventCallback;
    }

    /**
     * Discards the result of getActivityReference, so whatever that call does inside LilithSDK is
     * the whole effect of type 18.
     */
    private void ensureActivityReference(){
        LilithSDK.getInstance().getActivityReference();
    }

    /**
     * Picks the dialog handler from the main manager center by key, 3 when is_vietnam is true and
     * 2 otherwise, and invokes showDialog with the current Activity and the type 26, 27 or 28.
     * Nothing is shown if either the handler or the Activity is null.
     */
    private void showAbuseDialog(int type, boolean is_vietnam){
        Activity currActivity = LilithSDK.getInstance().getActivity();
        LazyRegistry scheduler = LilithSDK.getInstance().getMainManagerCenter();
        AbstractInvocable invocable = null;
        if(is_vietnam){
            LLog.d(TAG, "abuseShowDialog: vietnam");
            invocable = (AbstractInvocable) scheduler.get(3);
        }else{
            Log.e(TAG, "abuseShowDialog: domestic") ;
            invocable = (AbstractInvocable) scheduler.get(2);
        }
        if(invocable != null && currActivity != null) {
            invocable.invoke("showDialog", currActivity, type);
        }
    }

    /**
     * Reports the end of login with the current user's login type. If a report center exists, it
     * then reports a register event for a newly registered user or a login event for any other
     * user. Finally it stores the app id and uid. Without a current user or login type, nothing is
     * reported or saved.
     */
    private void reportLoginSuccess(Context context){
        User user = LilithSDK.getInstance().queryCurrentUser();
        if(user != null && user.getLoginType() != null) {
            int loginType = user.getLoginType().getLoginType();
            LilithSDK.getInstance().reportEndLogin(loginType, "", "", user.userInfo.isNewReg());
            if(LilithSDK.getInstance().getReportCenter()!=null){
                LLog.d("initReportCenter", "lilithsdk handleLoginSuccess 11"+user.userInfo.isNewReg());
                if(user.userInfo.isNewReg()){
                    LilithSDK.getInstance().getReportCenter().reportRegister(user);
                }else {
                    LilithSDK.getInstance().getReportCenter().reportLogin(user);
                }
            }
            saveLoginInfo(context, String.valueOf(user.getAppUid()));
        }
    }

    /**
     * Writes asynchronously with apply(), unlike the commit() calls elsewhere in this class, and
     * each call overwrites the previously saved uid.
     */
    private void saveLoginInfo(Context context, String uid){
        SharedPreferences tmpSp = context.getSharedPreferences("lilithchat_sdk.prefs", 0);
        SharedPreferences.Editor tmpEditor = tmpSp.edit();
        tmpEditor.putString("llc_app_id", LilithSDK.getInstance().getAppId());
        tmpEditor.putString("llc_app_uid", uid);
        tmpEditor.apply();
    }

    /**
     * Missing extras fall back to null strings, size 0 and result false. Any exception from
     * reading or reporting is caught and dropped, so it never reaches onReceive.
     */
    private void reportDownloadResult(Intent data){
        try {
            String fileName = data.getStringExtra("fileName");
            int fileSize = data.getIntExtra("fileSize", 0);
            String startTime = data.getStringExtra("startTime");
            String endTime = data.getStringExtra("endTime");
            boolean result = data.getBooleanExtra("result", false);
            LilithSDK.getInstance().reportDownload(fileName, fileSize, startTime, endTime, result);
        } catch (Exception e){
        }

    }

    /**
     * Sends the customer-service page a JSON action of the form {"action":"close_account"}, or an
     * empty string if building the JSON threw.
     */
    private void showCloseAccountPage(){
        JSONObject objectAction = new JSONObject();
        String actionString = "";
        try {
            objectAction.put("action", "close_account");
            actionString = objectAction.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LilithSDK.getInstance().showCustomerServicePage(actionString);
    }

    /**
     * Does nothing unless an Activity reference exists. The defaults describe a guest,
     * unidentified, domestic account with no bound mobile, and the four flags are written
     * synchronously with commit().
     */
    private void saveUserBindInfo(Intent data){
        if(LilithSDK.getInstance().getActivityReference() != null) {
            try {
                boolean isGuest = data.getBooleanExtra("isGuest", true);
                boolean isIdentified = data.getBooleanExtra("isIdentified", false);
                boolean isBindMobile = data.getBooleanExtra("isBindMobile", false);
                boolean isDomestic = data.getBooleanExtra("isDomestic", true);
                LLog.d("USER_BIND_INFO", "save data to sp ,isGuest--->"+isGuest+",isIdentified-->"+isIdentified+",isBindMobile-->"
                        +isBindMobile+",isDomestic-->"+isDomestic);
                SharedPreferences sharedPreferences = LilithSDK.getInstance().getActivityReference().get().getSharedPreferences("com.galnotra.lilithsdk.user_bind_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = sharedPreferences.edit();
                mEditor.putBoolean("isGuest", isGuest);
                mEditor.putBoolean("isIdentified", isIdentified);
                mEditor.putBoolean("isBindMobile", isBindMobile);
                mEditor.putBoolean("isDomestic", isDomestic);
                mEditor.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent data) {
        String sdkDir = BroadcastActions.StorageNames.getSdkDirName(context);
        // A broadcast that does not carry exactly the SDK action name is dropped before the type
        // is read, and so is every broadcast when that name is null.
        if(sdkDir == null || !sdkDir.equals(data.getAction())){
            return;
        }
        int api = data.getIntExtra("type", -1);
        LLog.i("SDKBroadCastReceiver", "onReceive" +api);
        switch (api){
            case 18:
                ensureActivityReference();
                break;

            case 3:
                // Only an explicit success=false takes the failure path, so a broadcast without
                // the success extra is treated as a login success.
                if(data.hasExtra("success") && !data.getBooleanExtra("success", false)){
                    eventCallback.notifyObservers(api,
                            false,
                            data.getSerializableExtra("login_type"),
                            data.getIntExtra("", -1));
                }else {
                    // The login server IP is forwarded only when the current UserInfo has a
                    // non-empty one; otherwise observers get an empty string.
                    String loginServerIp = "";
                        UserInfo userInfo = LilithSDK.getInstance().queryCurrentUserInfo();
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.getIp())) {
                        loginServerIp = userInfo.getIp();
                    }
                    eventCallback.notifyObservers(api,
                            data.getLongExtra("uid", 0),
                            data.getStringExtra("token"),
                            data.getSerializableExtra("login_type"),
                            loginServerIp);
                    // Runs after observers are notified, so the reporting and the saving of the
                    // uid follow the callback.
                    reportLoginSuccess(context);

                }
                break;

            // UI-less login, bind and unbind results
            case 4:
                eventCallback.notifyObservers(api,
                        data.getBooleanExtra("success", false),
                        data.getLongExtra("uid", 0),
                        data.getStringExtra("token"),
                        data.getSerializableExtra("login_type"));
                break;

            // startInit
            case 39:
                eventCallback.notifyObservers(api);
                break;

            case 5:
                eventCallback.notifyObservers(api,
                        data.getBooleanExtra("success", false) ,
                        data.getIntExtra("price", 0),
                        data.getStringExtra("item_id"),
                        data.getSerializableExtra("pay_type"));


                // Observers are notified first, then the same success flag decides whether a pay
                // success or a pay failure is reported.
                boolean payResult = data.getBooleanExtra("success",false);
                if(payResult){
                    LilithSDK.getInstance().reportPaySuccess();
                }else{
                    LilithSDK.getInstance().reportPayFailed();
                }
                break;

            case 6:
                // Splits success and failure the same way as type 3, but the success notification
                // carries no server IP and nothing is reported.
                if(data.hasExtra("success") && !data.getBooleanExtra("success", false)){
                    eventCallback.notifyObservers(api,
                            false,
                            data.getSerializableExtra("login_type"),
                            data.getIntExtra("", -1));
                }else{
                    eventCallback.notifyObservers(api,
                            data.getLongExtra("uid", 0),
                            data.getStringExtra("token"),
                            data.getSerializableExtra("login_type"));
                }
                break;

            case 7:
                // Without a region extra, no notification is sent at all.
                if(data.hasExtra("region")){
                    eventCallback.notifyObservers(api, data.getStringExtra("region"));
                }
                break;

            case 2:
                LilithSDK.getInstance().quitMainProcess();
                break;

            // kill the SDK process, then quit the main process
            case 49:
                LilithSDK.getInstance().killSDKProcess(300);
                LilithSDK.getInstance().quitMainProcess();
                break;
            //initSuccess
            case 10000001:
                // Init counts as successful only when success is present and true. The serialized
                // config then sets the log debug flag, is handed to LilithSDK, and starts the
                // report center when isForeign() is true. All of this happens before initSuccess
                // fires, so the report center already exists when the callback runs.
                if (data.hasExtra("success") && data.getBooleanExtra("success",  false)) {

                configParmsInfo =(ConfigParmsInfo)data.getSerializableExtra("park_way_info");
                    LLog.setDebug(configParmsInfo.isSDKDebug());


                    LilithSDK.getInstance().setConfigParmsInfo(configParmsInfo);
                    if(LilithSDK.getInstance().isForeign()){
                        LilithSDK.getInstance().initReportCenter();
                    }

                LilithSDK.getInstance().getParkInitCallback().initSuccess();

            }else{
                LLog.e("test", "===== parkWayInfo ====== int fail =====");
                    LilithSDK.getInstance().getParkInitCallback().initFail();
            }
            break;
            case 48:
                // When a protocol callback is pending, the shown flag is saved through the splash
                // Activity if one is still referenced. agree() is then called once and the
                // callback is cleared, so a repeated broadcast cannot call it again. Observers are
                // notified in every case.
                if (LilithSDK.getInstance().getProtocolCallback() != null) {
                    Context splashContext = LilithSDK.getInstance().getActivityReferenceSplash()!=null ? LilithSDK.getInstance().getActivityReferenceSplash().get() : null;
                    if(splashContext!=null){
                    SharedPreferences sp = splashContext.getSharedPreferences("com.galnotra.lilithsdk.privacy_tag", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = sp.edit();
                    mEditor.putBoolean("IS_SHOWED_PROTOCOL", true);
                    mEditor.commit();
                    }
                    LilithSDK.getInstance().getProtocolCallback().agree();
                    LilithSDK.getInstance().setProtocolCallback(null);
                }


                eventCallback.notifyObservers(api);
                break;
            case 23:
                // The shown flag is reset synchronously before the callback runs, and unlike type
                // 48 the callback stays registered afterwards.
                context.getSharedPreferences("com.galnotra.lilithsdk.privacy_tag", Context.MODE_PRIVATE).edit().putBoolean("IS_SHOWED_PROTOCOL", false).commit();
                if (LilithSDK.getInstance().getProtocolCallback() != null) {
                    LilithSDK.getInstance().getProtocolCallback().disAgree();//回调给外部不同意个人信息协议
                }
                eventCallback.notifyObservers(api);
                break;

            case 24:

                // The value passed to observers here is read from the uid extra.
                String jumpType =  data.getStringExtra("uid");
                eventCallback.notifyObservers(api, jumpType);
                break;

            case 25:
                // The path stays empty on failure, and request_id is passed through as 0 when it
                // is absent.
                boolean fanpageResult = data.getBooleanExtra("success", false);
                String fanpageId = "";
                if (fanpageResult) {
                    fanpageId = data.getStringExtra("qrcode_inside_path");
                }
                eventCallback.notifyObservers(api, fanpageResult, fanpageId, data.getIntExtra("request_id", 0));
                break;
            case 26:
            case 27:
            case 28:
                showAbuseDialog(api, data.getBooleanExtra("is_vietnam", false));
                break;

            case 29:
            case 30:
                eventCallback.notifyObservers(api);
                break;

            case 15:
                // Observers receive the name extra first and then the account extra.
                String firstName = data.getStringExtra("name");
                String lastName = data.getStringExtra("account");
                eventCallback.notifyObservers(api, firstName, lastName);
                break;

            case 16:
                eventCallback.notifyObservers(api);
                break;
            case 17:
                String phoneNum = data.getStringExtra("phone_num");
                eventCallback.notifyObservers(api, phoneNum);
                break;

            case 8:
                eventCallback.notifyObservers(api);
                break;
            case 19:
            case 20:
                String[] goodsSkuCode = data.getStringArrayExtra("goods_skus");
                // Cast to Object so the array goes through as a single argument; without the cast,
                // a varargs Object... parameter would receive the strings as separate arguments.
                eventCallback.notifyObservers(api, (Object)goodsSkuCode);
                break;

            case 9:
                eventCallback.notifyObservers(api);
                break;
            case 35:
                eventCallback.notifyObservers(api, data.getBooleanExtra("success", false));
                break;
            case 36:
                // Stores the captcha state that OutSideBroadCaseReceiver checks before starting a
                // verification; no observer is notified.
                boolean captchaState = data.getBooleanExtra("success", false);
                LilithSDK.getInstance().setCaptchaState(captchaState);
                break;
            case 34:
                eventCallback.notifyObservers(api);
                break;
            case 11:
                eventCallback.notifyObservers(api, data.getIntExtra("price", 0));
                break;
            case 12:
                // On failure observers get success, the report result and err_msg; on success they
                // get only the success flag.
                if(!data.getBooleanExtra("success", false)){
                    int reportResult = data.getIntExtra("", 0);
                    String errorMessage = data.getStringExtra("err_msg");
                    eventCallback.notifyObservers(api, data.getBooleanExtra("success", false), reportResult, errorMessage);
                }else{
                    eventCallback.notifyObservers(api, data.getBooleanExtra("success", true));
                }
                break;
            case 38:
                int verifyCount = data.getIntExtra("count", 0);
                eventCallback.notifyObservers(api, verifyCount);
                break;
            case 1006:

                // Observers are notified only when device_score is non-empty, but the trace log is
                // written every time, even with a null score.
                boolean trackSucess = data.getBooleanExtra("success", false);
                String deviceScore = data.getStringExtra("device_score");
                if(!TextUtils.isEmpty(deviceScore)){
                    eventCallback.notifyObservers(api , trackSucess ,deviceScore);
                }
                LilithSDK.getInstance().reportTraceLog("dec_soc_g", "deviceScore=" + deviceScore);
                break;

            case 32:
                // token, notify_result and flag are each set to an empty string when they are
                // absent, empty or the literal text null, so observers never get null for them,
                // and error_code falls back to 0.
                String verifyMsg = "";
                if(data.hasExtra("token")){
                    verifyMsg = data.getStringExtra("token");
                    if(TextUtils.isEmpty(verifyMsg) || "null".equals(verifyMsg)){
                        verifyMsg = "";
                    }
                }

                String resultMsg = "";
                if(data.hasExtra("notify_result")){
                    resultMsg = data.getStringExtra("notify_result");
                    if(TextUtils.isEmpty(resultMsg) || "null".equals(resultMsg)){
                        resultMsg = "";
                    }
                }
                String tipsMsg = "";
                if(data.hasExtra("flag")){
                    tipsMsg = data.getStringExtra("flag");
                    if(TextUtils.isEmpty(tipsMsg) || "null".equals(tipsMsg)){
                        tipsMsg = "";
                    }
                }
                int errorCode = 0;
                if(data.hasExtra("error_code")){
                    errorCode = data.getIntExtra("error_code", 0);
                }
                eventCallback.notifyObservers(api,
                        data.getBooleanExtra("success", false),
                        verifyMsg,
                        resultMsg,
                        errorCode,
                        tipsMsg);
                break;

            // Each diagnose notification, types 42 to 45, passes diagnose_tag as its last
            // argument.
            case 45:
                eventCallback.notifyObservers(api, data.getStringExtra("diagnose_tag"));
                    break;
            case 44:
                eventCallback.notifyObservers(api, data.getIntExtra("diagnose_progress", 0), data.getStringExtra("diagnose_tag"));
                break;
            case 42:
                eventCallback.notifyObservers(api, data.getStringExtra("diagnose_error"), data.getStringExtra("diagnose_tag"));
                break;
            case 43:
                eventCallback.notifyObservers(api, data.getStringExtra("diagnose_orderNo"), data.getStringExtra("diagnose_response"), data.getStringExtra("diagnose_tag"));
                break;

            case 41:
                // Triggers the same reporting and uid saving as a successful type 3, without
                // notifying observers.
                reportLoginSuccess(context);
                break;

            case 22:
                reportDownloadResult(data);
                break;

            case 10000002:
                showCloseAccountPage();
                break;
            case 46:
                saveUserBindInfo(data);
                break;
            // Unknown types are ignored, including the -1 read when the type extra is missing.
            default:
                break;
        }
    }
}
