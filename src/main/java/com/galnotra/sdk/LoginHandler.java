/*
 * Builds and sends two account requests, login (action 1) and app-token refresh (action 9), and
 * turns their JSON replies into SDK state. startLogin merges app info, language, a stored
 * activation code and caller params, and keeps a weak reference to the calling login strategy. It
 * sends the request only after device info has been added asynchronously. onResult turns a
 * successful login into a User with its bound login types and lets the strategy run its own
 * post-login step; otherwise it saves the account, runs the login and pay managers, reports the
 * event and notifies listeners. Failures with codes 150, 1001 and 139 get UI handling while the
 * strategy's activity is alive; other failures are notified.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.special.uiless.UILessLoginActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler extends BaseProtoHandler {

    public static final String TAG5 = "LoginHandler";
    /**
     * Weak, so a finished login screen can be collected. startLogin sets it, onLoginSuccess clears
     * it, and the error path reads it to reach the activity.
     */
    public WeakReference<BaseLoginStrategy> strategyRef;

    /**
     * params may be null. Caller params are added after the SDK fields, so a shared key such as
     * lang takes the caller's value; is_audit is written last and always wins.
     */
    public void startLogin(final Map<String, String> params, Bundle bundle, BaseLoginStrategy strategy) {
        strategyRef = new WeakReference<>(strategy);//保存引用
        final Map<String, String> reqParams = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(reqParams);
        reqParams.put("lang", "" + DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext())));

        UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        if (userManager.contains("activate_code")) {
            String activateCode = userManager.getString("activate_code");
            // activation_code is sent only when the stored code is non-empty.
            if (!TextUtils.isEmpty(activateCode)) {
                reqParams.put("activation_code", activateCode);
            }
        }
        if (params != null) {
            reqParams.putAll(params);
        }
        reqParams.put("is_audit", String.valueOf(SdkRuntime.getInstance().isDebugMode()));
        // player_id is also copied into the bundle, which is created when the caller passed null,
        // so it goes along with the request's bundle.
        if(params != null && params.containsKey("player_id")){
            if(bundle == null){
                bundle = new Bundle();
            }
            bundle.putString("player_id",params.get("player_id"));
        }

        // The anonymous Runnable can only capture effectively final locals, and bundle may have
        // been reassigned above.
        final Bundle finalBundle = bundle;

        // The request is sent from the callback, so device fields are already in reqParams when it
        // goes out.
        DeviceInfoCollector.addDeviceInfoAsync(reqParams, SdkRuntime.getInstance().getContext(), new Runnable() {
            @Override
            public void run() {
                sendRequestWithBundle(1, reqParams, finalBundle);
            }
        });

    }

    /**
     * With no current user the refresh still goes out, carrying only app info and no token or uid.
     */
    public void refreshAppToken() {
        final Map<String, String> reqParams = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(reqParams);
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            reqParams.put("app_token", user.getAppToken());
            reqParams.put("app_uid", String.valueOf(user.getAppUid()));
        }
        sendRequestWithBundle(9, reqParams, new Bundle());

    }


    @Override
    public void onResult(int actionType, Map<String, String> params, Bundle extraBundle, boolean success, int retCode, JSONObject result) {
        // Action 1 is the login reply and 9 the token refresh; any other value is ignored.
        switch (actionType) {
            case 1:
                if (success) {
                    // A success flag with no JSON or no request params is reported as a failure
                    // with code -1, since both are read below.
                    if (result == null || params == null) {
                        notifyUpdate(actionType, new Object[]{false, -1, params, result});
                        return;
                    }

                    // optLong and optString give 0 and "" for missing keys; those defaults fail
                    // the token and uid check further down.
                    long appUID = result.optLong("app_uid");
                    String appToken = result.optString("app_token");
                    boolean isNewReg = result.optBoolean("is_reg");


                    int loginType, authType;
                    String userName;
                    long loginID;
                    String accessToken;
                    String region;
                    String email;
                    String phoneNumber;
                    String ip;
                    String openId;
                    int restPoints;
                    String bindFaceBookName;
                    String bindGoogleName;
                    String lilithId = null;
                    String bindEmail = null, bindPhone = null;
                    boolean hasPass = false;
                    Map<LoginType, Map<String, String>> bindInfos = new HashMap<>();

                    // The has() guards keep absent fields as null or 0 rather than opt defaults,
                    // so setters such as setUserRegion receive null when the server omits a field.
                    loginID = result.has("uid") ? result.optLong("uid") : 0;
                    accessToken = result.has("access_token") ? result.optString("access_token") : null;

                    email = result.has("email") ? result.optString("email") : null;
                    phoneNumber = result.has("phone") ? result.optString("phone") : null;
                    bindFaceBookName = result.has("fb_nickname") ? result.optString("fb_nickname") : null;
                    bindGoogleName = result.has("gpl_nickname") ? result.optString("gpl_nickname") : null;
                    region = result.has("region") ? result.optString("region") : null;
                    ip = result.has("ip") ? result.optString("ip") : null;
                    openId = result.has("open_id") ? result.optString("open_id") : null;
                    restPoints = result.has("rest_points") ? result.optInt("rest_points") : 0;

                    SdkRuntime sdkRuntime = SdkRuntime.getInstance();

                    //是否成年判断
                    boolean isAdult = true;
                    // isAdult starts true and becomes the negation of the server's is_adult, then
                    // goes to setAbusePrevented. For example, is_adult true gives false, and a
                    // missing identity object keeps true.
                    boolean isRealName = false;
                    if (result.has("identity")) {
                        JSONObject op = result.optJSONObject("identity");
                        if (op != null) {
                            if (op.has("is_rn")) {
                                isRealName = op.optBoolean("is_rn", false);
                            }
                            if (op.has("is_adult")) {
                                isAdult = !op.optBoolean("is_adult", false);
                            }
                        }
                    }


                    // Only binding numbers 0 to 11 are kept. Type 1 expands through the nested
                    // bindings array, each entry mapped with parseValue(1, type). Other types map
                    // with parseValue(type, -1) and an empty extra map. Entries that parseValue
                    // maps to null are dropped.
                    if (result.has("bindings")) {
                        JSONArray bindingArray = result.optJSONArray("bindings");
                        if (bindingArray != null && bindingArray.length() > 0) {
                            for (int i = 0; i < bindingArray.length(); i++) {
                                // A non-numeric entry reads as -1 and fails the range check.
                                int curType = bindingArray.optInt(i, -1);
                                if (curType > -1 && curType <= 11) {

                                    if (curType == 1) {
                                        if (result.has("lilith_bindings")) {
                                            JSONArray lilithBindings = result.optJSONArray("lilith_bindings");
                                            if (lilithBindings != null && lilithBindings.length() > 0) {
                                                for (int j = 0; j < lilithBindings.length(); j++) {
                                                    JSONObject objj = lilithBindings.optJSONObject(j);
                                                    if (objj != null && objj.has("type")) {
                                                        int lilith_type = objj.optInt("type", -1);
                                                        LoginType curType1 = LoginType.parseValue(curType, lilith_type);
                                                        // Nested type 0 holds the bound email in id and type
                                                        // 1 the bound phone. When several objects match, the
                                                        // last one wins, and the same holds for the account
                                                        // id and has_pass.
                                                        if (0 == lilith_type) {
                                                            bindEmail = objj.optString("id");
                                                        }
                                                        if (1 == lilith_type) {
                                                            bindPhone = objj.optString("id");
                                                        }
                                                        if (objj.has("lilith_id")) {
                                                            lilithId = objj.optString("lilith_id");
                                                        }
                                                        if (objj.has("has_pass")) {
                                                            hasPass = objj.optBoolean("has_pass");
                                                        }
                                                        if (curType1 != null) {
                                                            Map<String, String> extraMap = new HashMap<>();
                                                            // A repeated login type replaces the earlier map in
                                                            // bindInfos.
                                                            if (objj.has("id")) {
                                                                extraMap.put("bound_id", objj.optString("id"));
                                                            }
                                                            bindInfos.put(curType1, extraMap);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        LoginType curType1 = LoginType.parseValue(curType, -1);
                                        if (curType1 != null) {
                                            bindInfos.put(curType1, new HashMap<String, String>());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Checked only after parsing: a missing app_token or a non-positive app_uid
                    // fails with -1 even though the request reported success.
                    if (TextUtils.isEmpty(appToken) || appUID <= 0) {
                        notifyUpdate(actionType, new Object[]{false, -1, params, result});
                        return ;
                    }

                    // The request's type and auth_type are defaults; extraBundle values below
                    // override them. A non-numeric value throws NumberFormatException.
                    loginType = params.containsKey("type") ? Integer.parseInt(params.get("type")) : -1;
                    authType = params.containsKey("auth_type") ? Integer.parseInt(params.get("auth_type")) : -1;

                    SharedPreferences preferences = sdkRuntime.getSharedPreferences(BroadcastActions.PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
                    if (preferences != null) {
                        // commit writes synchronously, so the last login id is on disk before the
                        // rest of the login runs.
                        preferences.edit().putLong("last_login_ID", appUID).commit();
                    }

                    Bundle extrasBundle = new Bundle();
                    ThirdPartyInfo thirdPartyInfo = null;
                    if (extraBundle != null) {
                        userName = null;
                        if (extraBundle.containsKey("type")) {
                            loginType = Integer.parseInt(extraBundle.getString("type"));
                        }
                        if (extraBundle.containsKey("auth_type")) {
                            authType = Integer.parseInt(extraBundle.getString("auth_type"));
                        }
                        if (extraBundle.containsKey("user_name")) {
                            userName = extraBundle.getString("user_name");
                        }
                        // Third-party info needs both the open id and the access token in the
                        // bundle; either one alone yields none.
                        if (extraBundle.containsKey("third_party_open_id") && extraBundle.containsKey("third_party_access_token")) {
                            thirdPartyInfo = new ThirdPartyInfo(appUID, LoginType.parseValue(loginType, authType), extraBundle.getString("third_party_open_id"), extraBundle.getString("third_party_access_token"));
                        }
                        if (extraBundle.containsKey("user_extra")) {
                            Bundle userExtra = extraBundle.getBundle("user_extra");
                            if (userExtra != null && !userExtra.isEmpty()) {
                                extrasBundle.putAll(userExtra);
                            }
                        }
                    } else {
                        userName = null;
                    }


                    boolean isLimit = true;
                    int limitDevice = 0;
                    if (result.has("charge_limit")) {
                        JSONObject op = result.optJSONObject("charge_limit");
                        if (op.has("is_safe")) {
                            // A non-zero is_safe gives isLimit false; zero or absence gives true,
                            // and setSafe receives isLimit. For example, is_safe 1 stores false.
                            isLimit = op.optInt("is_safe", 0) != 0 ? false : true;
                        }
                        if (op.has("limit_devices")) {
                            limitDevice = op.optInt("limit_devices");
                        }
                    }

                    User user = new User(appUID, appToken, LoginType.parseValue(loginType, authType));
                    user.setName(userName);
                    user.setSafe(isLimit);
                    user.setLimitDeviceCount(limitDevice);

                    user.userInfo.setNewReg(isNewReg);

                    user.userInfo.setIdentified(isRealName);
                    user.userInfo.setAbusePrevented(isAdult);

                    user.userInfo.setUserRegion(region);
                    user.userInfo.setIp(ip);
                    user.userInfo.setRestPoint(restPoints);

                    user.userInfo.setBindFaceBookName(bindFaceBookName);
                    user.userInfo.setBindGoogleName(bindGoogleName);

                    if (!TextUtils.isEmpty(openId)) {
                        user.userInfo.setOpen_id(openId);
                    }

                    if (!TextUtils.isEmpty(lilithId)) {
                        user.userInfo.setLilithId(lilithId);
                    }
                    user.userInfo.setHasPass(hasPass);
                    if (!TextUtils.isEmpty(bindEmail)) {
                        user.userInfo.setBindEmail(bindEmail);
                    }
                    if (!TextUtils.isEmpty(bindPhone)) {
                        user.userInfo.setBindPhone(bindPhone);
                    }
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        user.userInfo.setAssociatePhone(phoneNumber);
                    }
                    if (!TextUtils.isEmpty(email)) {
                        user.userInfo.setAssociateEmail(email);
                    }

                    if (user.getLoginType() == LoginType.TYPE_MOBILE_LOGIN) {
                        //手机快速登录，不标记为已绑定。
                        bindInfos.remove(LoginType.TYPE_LILITH_LOGIN);
                    }
                    final String finalRegion = region;
                    final ThirdPartyInfo finalThirdPartyInfo = thirdPartyInfo;

                    // Every bound type is cleared before the parsed set is added, so types the
                    // server no longer lists don't linger.
                    for (LoginType loginType1 : LoginType.values()) {
                        user.userInfo.removeBoundLoginType(loginType1);
                    }
                    user.userInfo.addBoundLoginTypes(bindInfos);
                    user.userInfo.putUserExtra(extrasBundle);


                    // The strategy may have been collected since startLogin; then the default
                    // success path runs directly.
                    WeakReference<BaseLoginStrategy> wk = strategyRef;
                    BaseLoginStrategy strategy = null;
                    if(wk != null){
                        strategy = wk.get();
                    }
                    // The strategy calls this once its own step is done, and it runs the same
                    // success path. A ThirdPartyInfo in the returned bundle replaces the one built
                    // here.
                    BaseLoginStrategy.AfterLoginCallback callback = new BaseLoginStrategy.AfterLoginCallback() {
                        @Override
                        public void onAfterLogin(boolean isLoginSucceed, User user, Bundle bundle1) {
                            ThirdPartyInfo tempTPInfo = finalThirdPartyInfo;
                            if (bundle1 != null && bundle1.containsKey("ThirdPartyInfo")) {
                                tempTPInfo = (ThirdPartyInfo) bundle1.getSerializable("ThirdPartyInfo");
                            }
                            loginSuccessOf(LoginHandler.this, user, loginID, accessToken, tempTPInfo, actionType, params, result);
                            dispatchRegion(LoginHandler.this, finalRegion);
                        }
                    };

                    // true from executeAfterLogin means the strategy takes over and is expected to
                    // invoke the callback. false, or no strategy, runs success and the region
                    // broadcast at once.
                    if (strategy == null || !strategy.executeAfterLogin(user, result, callback)) {
                        onLoginSuccess(user, loginID, accessToken, thirdPartyInfo, actionType, params, result);
                        sendRegionBroadcast(region);
                    }
                } else {
                    // Failures go to handleErrorResponse, which may handle them in UI instead of
                    // notifying listeners.
                    handleErrorResponse(actionType, retCode, params, extraBundle, result);
                }
                break;
            case 9:

                // If app_token is missing, the JSONException skips the save but success is still
                // notified. With no current user the save is skipped as well.
                if (success) {
                    AccountSQLiteHelper accountSQLiteHelper = (AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0);
                    UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
                    User user = userManager.getCurrentUser();
                    if (user != null) {
                    try {
                        String newAppToken = result.getString("app_token");
                        user.setAppToken(newAppToken);
                        userManager.setCurrentUser(user);
                        // The new login info keeps the old platform id and token; only the app
                        // token changes.
                        PlatformLoginInfo oldInfo = userManager.getPlatformLoginInfo();
                        PlatformLoginInfo platformLoginInfo = new PlatformLoginInfo(user);
                        platformLoginInfo.setPlatformId(oldInfo.getPlatformId());
                        platformLoginInfo.setPlatformToken(oldInfo.getPlatformToken());
                        accountSQLiteHelper.saveAccount(platformLoginInfo);
                        userManager.setPlatformLoginInfo(platformLoginInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    }

                    try {
                        // Success is reported even if the save was skipped, and exceptions thrown
                        // by listeners are caught here.
                        notifyUpdate(actionType, new Object[]{true, 0, params, result});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    notifyUpdate(actionType, new Object[]{false, retCode, params, result});
                }
                break;
        }

    }

    /**
     * A null or empty region sends nothing. The intent action is the value of getSdkDirName, and
     * type 7 marks the extra as a region update.
     */
    private void sendRegionBroadcast(String region) {
        if (TextUtils.isEmpty(region)) {
            return;
        }

        SdkRuntime sdkRuntime = SdkRuntime.getInstance();
        Context context = SdkRuntime.getInstance().getContext();

        Intent intentBroadcast = new Intent(BroadcastActions.StorageNames.getSdkDirName(context));
        intentBroadcast.putExtra("type", 7);
        intentBroadcast.putExtra("region", region);
        sdkRuntime.sendBroadcastIntent(intentBroadcast);
    }

    /**
     * needCallback is cleared only when a code is handled in UI; with no live activity, every
     * failure is notified.
     */
    private void handleErrorResponse(int actionType, int retCode, Map<String, String> params, Bundle extraBundle, JSONObject result) {
        boolean needCallback = true;

        if (!isActivityGone()) {
            Activity activity = strategyRef.get().getActivity();
            // For code 150 the toast and activation-code dialog run on the main thread, and the
            // dialog resends the same request with the same params and bundle.
            if (retCode == 150) {
                needCallback = false;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ActivateCodeErrorTask(this, activity, params, actionType, extraBundle));
            } else if (retCode == 1001) {
                try {
                    // The toast shows the localized text, or the raw server msg without one. A
                    // JSONException leaves needCallback true, so the failure is still reported.
                    if (result.getInt("code") == 1001) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        String msg = localizeMessage(result.getString("msg"));
                        if (TextUtils.isEmpty(msg) || msg.equals(String.valueOf(retCode))) {
                            msg = result.getString("msg");
                        }
                        final String msgpei = msg;
                        // With no activity the toast is skipped, yet the failure is still not
                        // notified.
                        if (activity != null) {
                            final Activity act = activity;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CustomToast.makeText(act, msgpei, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    needCallback = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (retCode == 139) {//无界面登录
                // For code 139 the UI-less login screen opens with ACTION_TYPE 6 and the failure
                // callback is suppressed.
                Intent intent = new Intent(activity, UILessLoginActivity.class);
                intent.putExtra("ACTION_TYPE", 6);
                activity.startActivity(intent);
                needCallback = false;
            }
        }
        if (needCallback) {
            notifyUpdate(actionType, new Object[]{false, retCode, params, result});
        }
    }

    /**
     * Static entry points used by the after-login callback; each forwards to the matching private
     * method.
     */
    public static void loginSuccessOf(LoginHandler handler, User finalUser, long loginID, String accessToken, ThirdPartyInfo thirdPartyInfo, int actionType, Map<String, String> params, JSONObject result) {
        handler.onLoginSuccess(finalUser, loginID, accessToken, thirdPartyInfo, actionType, params, result);
    }

    public static void dispatchRegion(LoginHandler handler, String region) {
        handler.sendRegionBroadcast(region);
    }

    private void onLoginSuccess(User finalUser, long loginID, String accessToken, ThirdPartyInfo thirdPartyInfo, int actionType, Map<String, String> params, JSONObject result) {
        // Clearing the reference first means a later error on this handler finds no activity, so
        // it is notified rather than shown in UI.
        if (strategyRef != null) {
            strategyRef.clear();
        }

        UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        userManager.setCurrentUser(finalUser);

        AccountSQLiteHelper accountSQLiteHelper = (AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0);
        // With a platform id and token, the fuller PlatformLoginInfo is saved and set on the
        // manager. Otherwise only the user is saved, and the manager's platform info stays as it
        // was.
        if (loginID > 0 && !TextUtils.isEmpty(accessToken)) {
            PlatformLoginInfo platformLoginInfo = new PlatformLoginInfo(finalUser);
            platformLoginInfo.setPlatformId(loginID);
            platformLoginInfo.setPlatformToken(accessToken);
            userManager.setPlatformLoginInfo(platformLoginInfo);
            accountSQLiteHelper.saveAccount(platformLoginInfo);
        } else {
            accountSQLiteHelper.saveAccount(finalUser);
        }

        Map<String, String> userExtra = finalUser.userInfo.getUserExtra();
        if (userExtra != null && !userExtra.isEmpty()) {
            accountSQLiteHelper.saveUserExtra(finalUser, userExtra, true);
        }

        if (thirdPartyInfo != null) {
            accountSQLiteHelper.saveThirdParty(thirdPartyInfo, true);
        }

        // The current user is set and saved before these run, so the login managers (doAfterLogin)
        // and pay managers (reConsumePurchased) act on the new account; null entries are skipped.
        for (AbstractInvocable afterLoginHandler : SdkRuntime.getInstance().getManagerCenter().getLoginManagers()) {
            if (afterLoginHandler != null) {
                afterLoginHandler.invoke("doAfterLogin");
            }
        }

        for (AbstractInvocable consumeHandler : SdkRuntime.getInstance().getManagerCenter().getPayManagers()) {
            if (consumeHandler != null) {
                consumeHandler.invoke("reConsumePurchased");
            }
        }

        // Exactly one event is reported per success: register for a new registration, login
        // otherwise.
        if (finalUser.userInfo.isNewReg()) {
            SdkRuntime.getInstance().getReporterCenter().reportRegister();
        } else {
            SdkRuntime.getInstance().getReporterCenter().reportLogin();
        }

        // Listeners hear of success last, after all state is stored.
        notifyUpdate(actionType, new Object[]{true, 0, params, result});
    }

    /**
     * Returns true when there is no strategy, or its activity is null or finishing. Expects
     * strategyRef to have been set by startLogin.
     */
    private boolean isActivityGone() {
        BaseLoginStrategy strategy = strategyRef.get();
        if (strategy == null) {
            return true;
        }
        Activity activity = strategy.getActivity();
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Asks manager 11 for getMessageForMsg. It returns "" when the service is absent or the call
     * throws, and callers then fall back to the raw text.
     */
    public static String localizeMessage(String content) {
        String msg = "";
        AbstractInvocable service = SdkRuntime.getInstance().getManager(11);
        if (service != null) {
            try {
                msg = (String) service.invoke("getMessageForMsg", content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return msg;
    }


    /**
     * Any button closes the dialog and resends the original request as task.type. The currently
     * stored activation code replaces any in the params, and unlike startLogin it is sent even
     * when empty.
     */
    class ActivateCodeDialogListener implements CommonDialog.ButtonClickListener {

        private ActivateCodeErrorTask task;

        public ActivateCodeDialogListener(ActivateCodeErrorTask task) {
            this.task = task;
        }

        @Override
        public void onButtonClick(CommonDialog dialog, int id) {
            dialog.dismiss();
            Map<String, String> tempParams = new HashMap<>();

            Map<String, String> params = task.params;
            if (params != null) {
                tempParams.putAll(params);
            }

            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            if (userManager.contains("activate_code")) {
                String activateCode = userManager.getString("activate_code");
                tempParams.put("activation_code", activateCode);
            }
            task.handler.sendRequestWithBundle(task.type, tempParams, task.bundle);
        }
    }

    /**
     * Posted on the main looper. It shows an error toast, whose string depends on isForeign, then
     * the activation dialog over the login activity, and it keeps everything needed to resend the
     * request.
     */
    class ActivateCodeErrorTask implements Runnable {
        private LoginHandler handler;
        private Activity activity;
        private Map params;
        private int type;
        private Bundle bundle;

        public ActivateCodeErrorTask(LoginHandler handler, Activity activity, Map params, int type, Bundle bundle) {
            this.handler = handler;
            this.activity = activity;
            this.params = params;
            this.type = type;
            this.bundle = bundle;
        }

        @Override
        public void run() {
            CustomToast.makeText(SdkRuntime.getInstance().getContext(), ValidationUtils.getStringResource(SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_err_acti_not_correct", "lilith_sdk_domestic_err_acti_not_correct"), Toast.LENGTH_SHORT).show();
            ActivateCodeDialog dialog = new ActivateCodeDialog(activity, new ActivateCodeDialogListener(this));
            dialog.show();
        }
    }


}
