/*
 * Builds account-binding and SMS-verification requests and turns their replies into changes to the
 * current user and the local account store. bindAccount, bindExtraAccount and bindLoginType merge
 * app info with the caller's parameters, hand the map to addDeviceInfoAsync and send request 3, 11
 * or 312 from its callback; loginWithType sends 6 and verifySms sends 318 directly. Replies arrive
 * in onResult under the same numbers. There a success rebuilds or updates the User held by
 * UserManager, saves it through AccountSQLiteHelper and reports through notifyUpdate, while a
 * failure passes the server error code on.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindHandler extends BaseProtoHandler {
    public static final String TAG12 = "BindHandler";


    /**
     * Request key 3. App info goes in first, so a caller parameter with the same key replaces it;
     * the map is final because the device-info callback reads it later.
     */
    public void bindAccount(final Map<String, String> params, final Bundle extraBundle) {
        final Map<String, String> map = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(map);
        if (params != null) {
            map.putAll(params);
        }
        // The request is sent from the Runnable handed to addDeviceInfoAsync, not from this
        // method, so nothing is sent unless that callback runs.
        DeviceInfoCollector.addDeviceInfoAsync(map, SdkRuntime.getInstance().getContext(),
                new Runnable() {
                    @Override
                    public void run() {
                        sendRequestWithBundle(3, map, extraBundle);
                    }
                });
    }

    /**
     * Same flow as bindAccount but under request key 11, which onResult handles in the same branch
     * as key 3.
     */
    public void bindExtraAccount(final Map<String, String> params, final Bundle extraBundle) {
        final Map<String, String> map = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(map);
        if (params != null) {
            map.putAll(params);
        }
        DeviceInfoCollector.addDeviceInfoAsync(map, SdkRuntime.getInstance().getContext(),
                new Runnable() {
                    @Override
                    public void run() {
                        sendRequestWithBundle(11, map, extraBundle);
                    }
                });
    }

    /**
     * Same flow under request key 312; on success onResult only adds the bound login type to the
     * existing current user instead of building a new one.
     */
    public void bindLoginType(final Map<String, String> params, final Bundle extraBundle) {
        final Map<String, String> map = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(map);
        if (params != null) {
            map.putAll(params);
        }

        DeviceInfoCollector.addDeviceInfoAsync(map, SdkRuntime.getInstance().getContext(),
                new Runnable() {
                    @Override
                    public void run() {
                        sendRequestWithBundle(312, map, extraBundle);
                    }
                });
    }

    /**
     * Binds the given third party login type to the current user
     *
     * @param loginType        third party login type
     * @param thirdPartyParams extra data sent with the request
     */
    public void loginWithType(LoginType loginType, Bundle thirdPartyParams) {
        // A null type returns without sending anything and without any notifyUpdate, so the caller
        // gets no callback.
        if (loginType == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();

        // onResult parses type and auth_type back with Integer.parseInt to rebuild the LoginType
        // that was bound.
        params.put("type", String.valueOf(loginType.getLoginType()));
        params.put("auth_type", String.valueOf(loginType.getAuthType()));
        SdkRuntime.getInstance().putAppInfo(params);
        User user = ((UserManager) SdkRuntime.getInstance().getManager(
                ManagerCenter.USER_MANAGER)).getCurrentUser();
        // Without a current user the request is never sent; onResult key 6 takes its failure
        // branch and reports error 11025 with these params.
        if (user == null) {
            // 异常情况
            onResult(6, params, thirdPartyParams, false, 11025, null);
            return;
        }
        params.put("app_uid", String.valueOf(user.getAppUid()));
        params.put("app_token", user.getAppToken());
        // Unlike the bind methods, no device info is added and the request goes out at once.
        sendRequestWithBundle(6, params, thirdPartyParams);
    }

    public void registerPlayer(String playerId, String password, Bundle extraBundle) {
        // An empty player id or password does nothing at all: no request and no notification.
        if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(password)) {
            Map params = new HashMap<>();
            params.put("player_id", playerId);
            // The password has the fixed suffix appended before PasswordEncoder encodes it; the
            // plain password is never put in params.
            params.put("pass", PasswordEncoder.encode(password + "PassHandler"));
            params.put("is_reg", "1");
            params.put("type", String.valueOf(LoginType.TYPE_LILITH_LOGIN.getLoginType()));
            params.put("auth_type", String.valueOf(LoginType.TYPE_LILITH_LOGIN.getAuthType()));
            User user = ((UserManager) SdkRuntime.getInstance().getManager(ManagerCenter.USER_MANAGER)).getCurrentUser();
            if (user == null) {
                // Goes through key 3's failure branch, which logs the null response and notifies
                // error 11025.
                onResult(3, params, extraBundle, false, 11025, null);
                return;
            } else {
                params.put("app_uid", String.valueOf(user.getAppUid()));
                params.put("app_token", user.getAppToken());
            }
            // extraBundle is copied over user_name, so a caller's own user_name entry wins over
            // playerId; onResult key 3 reads it back as the user's name.
            Bundle bundle = new Bundle();
            bundle.putString("user_name", playerId);
            if (extraBundle != null) {
                bundle.putAll(extraBundle);
            }
            // The parameters, including app_uid and app_token, go through bindAccount, so device
            // info is added and request key 3 is used.
            bindAccount(params, bundle);
        }
    }

    public void verifySms(Map<String, String> params) {
        Map<String, String> requestParam = new HashMap<>();
        if (params != null) {
            requestParam.putAll(params);
        }
        // Only the caller's parameters are sent; no app info or device info is added here.
        sendRequest(318, requestParam);
    }

    @Override
    public void onResult(int key, Map<String, String> params, Bundle extraBundle, boolean success,
                         int err,
                         JSONObject response) {
        // Keys not listed here fall through without any notification.
        switch (key) {

            case 6:
                if (success) {
                    // Bind success, try change current User
                    if (response != null && params != null) {
                        // optLong gives 0 and optString an empty string when a field is missing,
                        // and the check below treats either as failure with error -1.
                        long appUid = response.optLong("app_uid");
                        String appToken = response.optString("app_token");
                        long loginUid = 0;
                        // uid and access_token are optional; together they decide below whether a
                        // PlatformLoginInfo is saved instead of the plain user.
                        if (response.has("uid")) {
                            loginUid = response.optLong("uid");
                        }
                        String loginToken = null;
                        if (response.has("access_token")) {
                            loginToken = response.optString("access_token");
                        }

                        if (TextUtils.isEmpty(appToken) || appUid <= 0) {
                            notifyUpdate(key, false, -1, params);
                        } else {
                            // type and auth_type default to -1 when absent; a value that is
                            // present but not a decimal integer makes Integer.parseInt throw.
                            int type = -1;
                            if (params.containsKey("type")) {
                                type = Integer.parseInt(params.get("type"));
                            }

                            int authType = -1;
                            if (params.containsKey("auth_type")) {
                                authType = Integer.parseInt(params.get("auth_type"));
                            }
                            // Rebuilds the login type that loginWithType sent as two numbers.
                            LoginType bindType = LoginType.parseValue(type, authType);

                            UserManager uManager = (UserManager) SdkRuntime.getInstance()
                                    .getManager(ManagerCenter.USER_MANAGER);
                            User current = uManager.getCurrentUser();
                            // update current User; it keeps its own login type
                            User user = new User(appUid, appToken,
                                    current != null ? current.getLoginType() : bindType);
                            // The new User copies extras, bound types and the identified flag from
                            // the current one, so a bind does not drop them.
                            if (current != null) {
                                // copy user info
                                user.userInfo.putUserExtra(current.userInfo.getUserExtra());
                                user.userInfo.addBoundLoginTypes(current.userInfo.getBoundInfoMap());
                                user.userInfo.setIdentified(current.userInfo.isIdentified());
                            }
                            // The new User is installed before bindType is removed from its copied
                            // bound types; it is then saved to the database.
                            uManager.setCurrentUser(user);
                            user.userInfo.removeBoundLoginType(bindType);

                            // save to database
                            AccountSQLiteHelper helper = (AccountSQLiteHelper) SdkRuntime
                                    .getInstance().getDbHelper(0);
                            // Example: a reply with uid 55 and access_token "a" saves a
                            // PlatformLoginInfo carrying platform id 55 and token "a" and sets it
                            // on UserManager; uid 0 or an empty token saves the plain user.
                            if (loginUid <= 0 || TextUtils.isEmpty(loginToken)) {
                                helper.saveAccount(user);
                            } else {
                                PlatformLoginInfo info = new PlatformLoginInfo(user);
                                info.setPlatformId(loginUid);
                                info.setPlatformToken(loginToken);
                                uManager.setPlatformLoginInfo(info);
                                helper.saveAccount(info);
                            }
                            // After the account is saved, the stored third-party entry for this
                            // bind type under the new app uid is deleted.
                            helper.deleteThirdParty(user.getAppUid(), bindType);

                            notifyUpdate(key, true, 0, params);
                        }
                    } else
                        notifyUpdate(key, false, -1, params);
                } else {
                    // A server failure passes its own error code through, without the response.
                    notifyUpdate(key, false, err, params);
                }
                break;
            case 3:
            case 11:
                if (success) {
                    if (response != null && params != null) {
                        // Same reply checks as key 6, plus player_id, which becomes the bound_id
                        // entry of the new user's login extra.
                        long appUid = response.optLong("app_uid");
                        String appToken = response.optString("app_token");
                        Map<String, String> loginExtra = new HashMap<>();
                        long loginUid = 0;
                        if (response.has("uid")) {
                            loginUid = response.optLong("uid");
                        }
                        String loginToken = null;
                        if (response.has("access_token")) {
                            loginToken = response.optString("access_token");
                        }
                        if (response.has("player_id")) {
                            loginExtra.put("bound_id", response.optString("player_id"));
                        }

                        if (TextUtils.isEmpty(appToken) || appUid <= 0) {
                            notifyUpdate(key, false, -1, params);
                        } else {
                            int type = -1;
                            if (params.containsKey("type")) {
                                type = Integer.parseInt(params.get("type"));
                            }

                            int authType = -1;
                            if (params.containsKey("auth_type")) {
                                authType = Integer.parseInt(params.get("auth_type"));
                            }
                            // parse info from bundle
                            String userName = null;
                            // extraBundle is the bundle given to sendRequestWithBundle, for
                            // example the one registerPlayer fills with user_name.
                            ThirdPartyInfo thirdPartyInfo = null;
                            Bundle userExtra = new Bundle();
                            if (extraBundle != null) {
                                if (extraBundle.containsKey("user_name")) {
                                    userName = extraBundle.getString("user_name");
                                }
                                // Third-party info is kept only when both the open id key and the
                                // access token key exist; it is tied to the new app uid and saved
                                // further down.
                                if (extraBundle.containsKey("third_party_open_id")
                                        && extraBundle.containsKey("third_party_access_token")) {
                                    thirdPartyInfo = new ThirdPartyInfo(appUid,
                                            LoginType.parseValue(type, authType),
                                            extraBundle.getString("third_party_open_id"),
                                            extraBundle.getString("third_party_access_token"));
                                }
                                // A null or empty user_extra bundle is ignored, which leaves
                                // userExtra empty.
                                if (extraBundle.containsKey("user_extra")) {
                                    Bundle bundle = extraBundle.getBundle("user_extra");
                                    if (bundle != null && !bundle.isEmpty()) {
                                        userExtra.putAll(bundle);
                                    }
                                }
                            }
                            // update current User
                            User user = new User(appUid, appToken,
                                    LoginType.parseValue(type, authType), loginExtra);
                            // Unlike key 6, the new User takes the login type parsed from the
                            // request rather than the current user's.
                            user.setName(userName);
                            UserManager uManager = (UserManager) SdkRuntime.getInstance()
                                    .getManager(ManagerCenter.USER_MANAGER);
                            User current = uManager.getCurrentUser();
                            // Safety, device limit, bound types, ip, identified and
                            // new-registration state come from the current user; its user extra is
                            // not copied, and the bundle's extras are used instead.
                            if (current != null) {
                                // copy user info
                                user.setSafe(current.isSafe());
                                user.setLimitDeviceCount(current.getLimitDeviceCount());
                                user.userInfo.addBoundLoginTypes(current.userInfo.getBoundInfoMap());
                                user.userInfo.setIp(current.userInfo.getIp());
                                user.userInfo.setIdentified(current.userInfo.isIdentified());
                                user.userInfo.setNewReg(current.userInfo.isNewReg());
                            }

                            // These two nicknames are set whenever their keys exist, even when the
                            // value is empty.
                            if (response.has("fb_nickname")) {
                                user.userInfo.setBindFaceBookName(response.optString("fb_nickname"));
                            }
                            if (response.has("gpl_nickname")) {
                                user.userInfo.setBindGoogleName(response.optString("gpl_nickname"));
                            }
                            // The other three nicknames replace an existing bound entry only when
                            // non-empty; optString returns an empty string for a missing key, so
                            // absent ones are skipped.
                            String qqNickname = response.optString("qq_nickname");
                            String wxNickname = response.optString("wx_nickname");
                            String wbNickname = response.optString("wb_nickname");

                            if (!TextUtils.isEmpty(qqNickname)) {
                                Map<String, String> map = new HashMap<>();
                                map.put("bound_id", qqNickname);
                                user.userInfo.removeBoundLoginType(
                                        LoginType.TYPE_QQ_LOGIN);
                                user.userInfo.addBoundLoginType(
                                        LoginType.TYPE_QQ_LOGIN, map); // 替换成服务器返回的绑定的nickname
                            }
                            if (!TextUtils.isEmpty(wxNickname)) {
                                Map<String, String> map = new HashMap<>();
                                map.put("bound_id", wxNickname);
                                user.userInfo.removeBoundLoginType(LoginType.TYPE_WECHAT_LOGIN);
                                user.userInfo.addBoundLoginType(
                                        LoginType.TYPE_WECHAT_LOGIN, map); // 替换成服务器返回的绑定的nickname
                            }
                            if (!TextUtils.isEmpty(wbNickname)) {
                                Map<String, String> map = new HashMap<>();
                                map.put("bound_id", wbNickname);
                                user.userInfo.removeBoundLoginType(LoginType.TYPE_WEIBO_LOGIN);
                                user.userInfo.addBoundLoginType(
                                        LoginType.TYPE_WEIBO_LOGIN, map); // 替换成服务器返回的绑定的nickname
                            }

                            // The bundle's user_extra entries are attached after the nicknames and
                            // before the user becomes current.
                            user.userInfo.putUserExtra(userExtra);
                            // The new user replaces the current one before anything is written to
                            // the database.
                            uManager.setCurrentUser(user);
                            // save to database
                            AccountSQLiteHelper helper = (AccountSQLiteHelper) SdkRuntime
                                    .getInstance().getDbHelper(0);
                            // Same account-saving rule as key 6; only the platform-login branch
                            // also sends the start broadcast.
                            if (loginUid <= 0 || TextUtils.isEmpty(loginToken)) {
                                helper.saveAccount(user);
                            } else {
                                PlatformLoginInfo info = new PlatformLoginInfo(user);
                                info.setPlatformId(loginUid);
                                info.setPlatformToken(loginToken);
                                uManager.setPlatformLoginInfo(info);
                                helper.saveAccount(info);
                                SdkRuntime.getInstance().sendStartBroadcast();
                            }

                            // User extras are written only when the map is non-empty.
                            Map<String, String> map = user.userInfo.getUserExtra();
                            if (map != null && !map.isEmpty()) {
                                helper.saveUserExtra(user, map, true);
                            }

                            // Saved only when the bundle had both third-party keys.
                            if (thirdPartyInfo != null) {
                                helper.saveThirdParty(thirdPartyInfo, true);
                            }
                            // last_login_ID records the new app uid; commit writes it
                            // synchronously, before the success notification.
                            SharedPreferences sp = SdkRuntime.getInstance().getSharedPreferences(
                                    BroadcastActions.PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
                            if (sp != null) {
                                sp.edit().putLong("last_login_ID",
                                        appUid).commit();
                            }

                            // Success passes the raw response along, which key 6 does not.
                            notifyUpdate(key, true, 0, params, response);
                        }
                    } else
                        notifyUpdate(key, false, -1, params);
                } else {
                    // Failures are logged with the server response and notified with its error
                    // code and response.
                    LLog.re(TAG12, "bind failed . errorInfo-->" + response);
                    notifyUpdate(key, false, err, params, response);
                }
                break;

            case 312:
                if (success) {
                    // Needs both a reply and params, otherwise it reports -1; no new User is built
                    // in this branch.
                    if (response != null && params != null) {
                        // add the bound login type to the current user
                        UserManager uManager = (UserManager) SdkRuntime.getInstance()
                                .getManager(ManagerCenter.USER_MANAGER);
                        // With no current user the failure is reported with error 11025.
                        User user = uManager.getCurrentUser();
                        if (user == null) {
                            notifyUpdate(key, false, 11025, params);
                            break;
                        }
                        // The type is parsed with auth type -1; an empty type leaves the bound
                        // types unchanged but still reports success.
                        String type = params.get("type");
                        if (!TextUtils.isEmpty(type)) {
                            user.userInfo.addBoundLoginType(LoginType.parseValue(Integer.parseInt(type), -1));
                        }
                        // The same user object is set as current again after the change.
                        uManager.setCurrentUser(user);
                        notifyUpdate(key, true, 0, params, response);
                    } else
                        notifyUpdate(key, false, -1, params);
                } else {
                    LLog.re(TAG12, "bind failed . errorInfo-->" + response);
                    notifyUpdate(key, false, err, params, response);
                }
                break;

            case 318:
                if (success) {
                    // A missing sms_token yields an empty string, which is still reported as
                    // success.
                    String tokenResult = response.optString("sms_token");
                    notifyUpdate(key, true, tokenResult, params);
                } else {
                    // SMS failures pass the server error code through.
                    notifyUpdate(key, false, err, params);
                }
                break;
        }

    }
}
