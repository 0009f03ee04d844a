/*
 * Routes named SDK calls to Facebook work: reading the signed-in user's Graph profile, checking a
 * granted permission, and paging through the user's friends. invoke dispatches on the name string
 * and returns a value only for the permission check. Profile lookup prefers the live Facebook SDK
 * token, falls back to the stored third-party record for the current user, then fetches the
 * profile from the main handler and reports through a GoogleSignOutCallback. Friend listing starts
 * at page 0 in requestPage, whose FriendsPageCallback hands each page to IdLookupTask and
 * IdLookupCallback; the last calls requestPageOf for the following page.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.galnotra.sdk.AbstractInvocable;
import com.galnotra.sdk.AccountSQLiteHelper;
import com.galnotra.sdk.GoogleSignOutCallback;
import com.galnotra.sdk.HttpEngine;
import com.galnotra.sdk.RemoteCallback;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.ThirdPartyInfo;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.ThirdPartyUserInfo;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginManager extends AbstractInvocable {
    public static final String TAG = "FacebookLoginManager";

    public FacebookLoginManager.LoginState state;

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Arguments are cast without checks, so each name expects its first argument to be of the
     * matching type; an unknown name does nothing and returns null.
     */
    @Override
    public Object invoke(String name, Object... args) {
        if ("doAfterLogin".equals(name)) {
            doAfterLogin();
        } else if ("acquireThirdPartyInfo".equals(name)) {
            acquireThirdPartyInfo((GoogleSignOutCallback) args[0]);
        } else if ("isFacebookContainsPermission".equals(name)) {
            // Only this branch returns a result, the boolean from the check autoboxed.
            return isFacebookContainsPermission((String) args[0]);
        } else if ("queryFriends".equals(name)) {
            queryFriends((RemoteCallback) args[0]);
        }
        return null;
    }

    private void doAfterLogin() {
        UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        AccountSQLiteHelper accountSQLiteHelper = (AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0);
        ThirdPartyInfo thirdPartyInfo = accountSQLiteHelper.findThirdParty(userManager.getCurrentUser(), LoginType.TYPE_FACEBOOK_LOGIN);
        Map<String, String> params = new HashMap<>();
        if (null != thirdPartyInfo && !TextUtils.isEmpty(thirdPartyInfo.getAccessToken())) {
            params.put("token", thirdPartyInfo.getAccessToken());
        }
    }

    /**
     * Runs one page of the friends query. A null request ends paging at once with a success result
     * carrying pageIndex and hasNext false. Otherwise the request gets its fields and page size
     * and runs asynchronously, and FriendsPageCallback keeps this manager, the callback, the index
     * and the request so a later page can be asked for.
     */
    private void requestPage(final GraphRequest request, final int pageIndex, final RemoteCallback callback) {
        if (request == null) {
            if (callback != null) {
                Bundle data = new Bundle();
                data.putInt("pageIndex", pageIndex);
                data.putBoolean("hasNext", false);
                try {
                    callback.onResult(true, 0, data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Bundle params = new Bundle();
            params.putString("fields", "id,name,email,gender");
            params.putInt("limit", 25); // will not exceed 25
            request.setParameters(params);
            request.setCallback(new FriendsPageCallback(FacebookLoginManager.this, callback, pageIndex, request));
            request.executeAsync();
        }
    }

    /**
     * Static entry point that lets IdLookupCallback, which holds only a manager reference, reach
     * the private requestPage for the next page.
     */
    public static void requestPageOf(FacebookLoginManager manager, GraphRequest request, int pageIndex, RemoteCallback callback) {
        manager.requestPage(request, pageIndex, callback);
    }

    /**
     * Resolves an open id and token, then fetches name, gender, email and picture from the Graph
     * /me endpoint. The callback gets false with code 40 when no credentials exist and false with
     * -2 on transport failure. Otherwise it gets a Bundle holding the ThirdPartyUserInfo under
     * "ThirdPartyUserInfo".
     */
    private void acquireThirdPartyInfo(final GoogleSignOutCallback callback) {
        String openid = null;
        String accessToken = null;
        // Any exception from the Facebook SDK is swallowed, leaving both values null so the stored
        // record is tried next.
        try {
            AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
            if (facebookAccessToken != null) {
                openid = facebookAccessToken.getUserId();
                accessToken = facebookAccessToken.getToken();
            }
        } catch (Exception ignore) {
        }
        // Falls back to the database when either value is missing and then takes both from the
        // stored record, so the pair always comes from one source.
        if (TextUtils.isEmpty(openid) || TextUtils.isEmpty(accessToken)) {
            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            AccountSQLiteHelper accountSQLiteHelper = (AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0);
            ThirdPartyInfo thirdPartyInfo = accountSQLiteHelper.findThirdParty(userManager.getCurrentUser(), LoginType.TYPE_FACEBOOK_LOGIN);
            if (thirdPartyInfo != null) {
                openid = thirdPartyInfo.getOpenId();
                accessToken = thirdPartyInfo.getAccessToken();
            }
        }
        // Both values must be non-empty to go on; with no callback the method returns silently.
        if (TextUtils.isEmpty(openid) || TextUtils.isEmpty(accessToken)) {
            if (callback != null) {
                final int code = 40;
                callback.onCallback(false, code, null);
            }
            return;
        }

        // Built before the request so that the failure path can still return the open id and
        // token.
        final ThirdPartyUserInfo userInfo = new ThirdPartyUserInfo();
        userInfo.setOpenId(openid);
        userInfo.setAccessToken(accessToken);

        final Map<String, String> params = new HashMap<>();
        params.put("fields", "name,picture,email,gender");
        params.put("access_token", accessToken);

        // The request is posted to the main handler and made through postHttpsAsync, which blocks
        // that thread; the trailing 3 is its retry count.
        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                SdkRuntime.getInstance().getHttpsEngine().postHttpsAsync("graph.facebook.com", 443, "/v2.8/me", params, null, new HttpEngine.HttpCallback() {
                    @Override
                    public void onFailure(int code, Exception e, Bundle externals) {
                        Bundle data = new Bundle();
                        data.putSerializable("ThirdPartyUserInfo", userInfo);
                        if (callback != null) {
                            final int code2 = -2;
                            callback.onCallback(false, code2, data);
                        }
                    }

                    @Override
                    public void onResponse(int code, String data, Bundle externals) {
                        // errCode stays 0 when parsing throws, so malformed JSON reports success
                        // with only the open id and token filled in.
                        int errCode = 0;
                        try {
                            JSONObject response = new JSONObject(data);
                            // A Graph error object yields code 40, the same code as missing
                            // credentials, and leaves the profile fields unset.
                            if (response.has("error")) {
                                errCode = 40;
                            } else {
                                if (response.has("name")) {
                                    userInfo.setName(response.optString("name"));
                                }
                                if (response.has("gender")) {
                                    String gender = response.optString("gender");
                                    // Gender is compared case-insensitively: female sets 1 and
                                    // male sets 2. Any other value leaves the gender unset.
                                    if ("female".equalsIgnoreCase(gender)) {
                                        userInfo.setGender(1);
                                    } else if ("male".equalsIgnoreCase(gender)) {
                                        userInfo.setGender(2);
                                    }
                                }
                                if (response.has("email")) {
                                    userInfo.setEmail(response.optString("email"));
                                }
                                // The avatar comes from picture.data.url; if any level is missing,
                                // it is skipped.
                                if (response.has("picture")) {
                                    JSONObject pictureObject = response.optJSONObject("picture");
                                    if (pictureObject != null && pictureObject.has("data")) {
                                        JSONObject dataObject = pictureObject.optJSONObject("data");
                                        if (dataObject != null && dataObject.has("url")) {
                                            userInfo.setAvatarUrl(dataObject.optString("url"));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ThirdPartyUserInfo", userInfo);
                        if (callback != null) {
                            callback.onCallback(errCode == 0, errCode, bundle);
                        }
                    }
                }, 3);
            }
        });
    }

    /**
     * Reports whether the current Facebook token has been granted the named permission. A null
     * name, no current token or no permission set each give false.
     */
    private boolean isFacebookContainsPermission(String permission) {
        if (permission == null) {
            return false;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return false;
        }
        Set<String> facebookPermissions = accessToken.getPermissions();
        if (facebookPermissions == null) {
            return false;
        }
        return facebookPermissions.contains(permission);
    }

    /**
     * Starts paging at index 0 with a friends request built from the current token; results arrive
     * page by page through friendsCallback.
     */
    public void queryFriends(final RemoteCallback friendsCallback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest request1 = GraphRequest.newMyFriendsRequest(accessToken, null);
        requestPage(request1, 0, friendsCallback);
    }

    /**
     * Pairs a ready flag with a result code, starting at not ready and -1. copy and update lock
     * the same instance, so a copy taken through copy never mixes ready and code from different
     * updates.
     */
    public static final class LoginState {
        public boolean ready;
        public int code;

        public LoginState() {
            ready = false;
            code = -1;
        }

        private synchronized LoginState copy() {
            LoginState copy = new LoginState();
            copy.code = code;
            copy.ready = ready;
            return copy;
        }

        private synchronized void update(boolean ready, int code) {
            this.ready = ready;
            this.code = code;
        }
    }
}
