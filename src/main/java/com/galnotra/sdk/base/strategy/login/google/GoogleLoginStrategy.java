/*
 * Signs a player in with Google Sign-In and passes the account id and ID token to the inherited
 * login flow. The constructor reads the configured client id, registers a lifecycle observer with
 * SdkRuntime and builds a GoogleSignInClient. With no activity or an empty client id it stops
 * early and leaves signInClient null, so performLogin then reports failure. performLogin merges
 * the caller's info into loginInfo3, revokes earlier access and launches the sign-in intent. The
 * observer's onActivityResult reads the returned account, fills loginInfo3 and extraInfo, and
 * calls onLoginResult, which may post a toast before delegating to the base class.
 */
package com.galnotra.sdk.base.strategy.login.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galnotra.sdk.CustomToast;
import com.galnotra.sdk.ErrorToastHelper;
import com.galnotra.sdk.LifeCycleObserver;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

public class GoogleLoginStrategy extends BaseLoginStrategy {
    public final static String LOG_TAG2 = "GoogleLoginStrategy";
    /**
     * Used both to start the sign-in activity and to match its result in onActivityResult, so the
     * two uses must stay the same value.
     */
    public final static int REQUEST_CODE_SIGN_IN = 20001;
    public final static int REQUEST_CODE_ALT = 20002;

    /**
     * Shared by performLogin, the observer and getLoginInfo, and passed as loginInfo to every
     * onLoginResult call in this class. Entries are merged in, so keys from earlier calls stay
     * until they are overwritten.
     */
    public final Map<String, String> loginInfo3 = new HashMap<String, String>();

    /**
     * Stays null when the constructor returns early, and then no lifecycle events reach this
     * strategy.
     */
    public LifeCycleObserver activityCallback = null;
    public GoogleSignInOptions signInOptions;
    public GoogleSignInClient signInClient;

    public GoogleLoginStrategy(Activity activity, LoginType type, LoginCallback callback) {
        super(activity, type, callback);
        // Returning here leaves signInClient null, which makes performLogin fail with code -1.
        if (activity == null) return;

        String clientId = SdkRuntime.getInstance().getAppConfig().getGoogleClientId();
        // With no client id, no observer is registered and no client is built.
        if (TextUtils.isEmpty(clientId)) {
            return;
        }

        activityCallback = new LifeCycleObserver(activity.getClass().getName()) {
            @Override
            public void onDestroy() {
                // On destroy, signs out and revokes access, then unregisters the observer so it
                // receives no further callbacks.
                if (signInClient != null) {
                    try {
                        signInClient.signOut();
                        signInClient.revokeAccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (activityCallback != null) {
                    SdkRuntime.getInstance().removeListener(activityCallback);
                }
            }

            @Override
            public void onActivityResult(int requestCode, int responseCode, Intent data) {
                LLog.d(LOG_TAG2, "onActivityResult requestCode = " + requestCode);

                // Results with any other request code are ignored.
                if (requestCode == REQUEST_CODE_SIGN_IN) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // A failed task, a null account and an ApiException all end in
                    // onLoginResult(false, -1).
                    if (task.isSuccessful()) {
                        try {
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            if (account == null) {
                                onLoginResult(false, -1, loginInfo3);
                                return;
                            }
                            // The ID token is requested with clientId in the options below; the id
                            // becomes player_id and third_party_open_id, and the token becomes
                            // pass and third_party_access_token.
                            String openId = account.getId();
                            String accessToken = account.getIdToken();
                            loginInfo3.put("player_id", openId);
                            loginInfo3.put("pass", accessToken);
                            extraInfo.putString("third_party_open_id", openId);
                            extraInfo.putString("third_party_access_token", accessToken);
                            onLoginResult(true, 0, loginInfo3);
                        } catch (ApiException e) {
                            onLoginResult(false, -1, loginInfo3);
                            e.printStackTrace();
                        }
                    } else {
                        onLoginResult(false, -1, loginInfo3);
                    }
                }
            }
        };
        // Registered before the client is built, so the observer is in place even if building
        // throws; onDestroy checks signInClient for null for that case.
        SdkRuntime.getInstance().addCallbackWithCode(activityCallback, 1);

        // A build failure is only logged, which leaves signInClient null so later logins fail.
        try {
            signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId).requestEmail().requestProfile().build();

            signInClient = GoogleSignIn.getClient(activity, signInOptions);
        } catch (Exception e) {
            LLog.e(LOG_TAG2, "GoogleLoginStrategy: " + e.getMessage(), e);
        }
    }

    @Override
    public View createButtonView(int index) {
        Activity activity = getActivity();
        // Returns no view when the activity is gone; otherwise returns a wrap-content button with
        // the Google logo background and gray text.
        if (activity == null) return null;
        CommonLoginButton v = new CommonLoginButton(activity);
        v.setBackgroundResource(R.drawable.lilith_sdk_abroad_google_logo);
        v.setText(R.string.lilith_sdk_google_login_title);
        v.setTextColor(activity.getResources().getColor(R.color.lilith_sdk_abroad_font_gray));
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    @Override
    public void performLogin(Map<String, String> info) {
        // A null info map is skipped and the existing entries are kept.
        if (info != null) loginInfo3.putAll(info);
        if (getActivity() != null && signInClient != null) {
            startSignIn();
        } else {
            onLoginResult(false, -1, loginInfo3);
        }
    }

    private void startSignIn() {
        final Activity activity = this.getActivity();
        // Checked again because the activity can be released between performLogin and this call.
        if (activity == null || signInClient == null) {
            onLoginResult(false, -1, loginInfo3);
            return;
        }
        //保证每次都是最新状态
        try {
            // The sign-in intent is launched when the revoke task completes, whatever its outcome,
            // because onComplete does not check the task. Binding the listener to the activity
            // makes the Tasks API drop it when the activity stops.
            signInClient.revokeAccess().addOnCompleteListener(this.getActivity(), new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Intent signInIntent = signInClient.getSignInIntent();
                    activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If revokeAccess throws synchronously, sign-in is launched directly without revoking.
            Intent signInIntent = signInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
        }
    }

    @Override
    public void onLoginResult(final boolean success, final int code, final Map<String, String> loginInfo) {
        // Feedback is shown only for failures when the inherited handlePreLoginError flag is set.
        // It is posted to the main looper so it runs on the UI thread whichever thread reports the
        // result. super.onLoginResult runs right after posting, so the base callback can run
        // before the toast appears.
        if (!success && handlePreLoginError) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        CustomToast toast = null;
                        // Code -22 shows the invalid-Google text and -20 shows nothing. Code 12006
                        // fills the bound-account message with the login name twice. Every other
                        // code, such as the -1 from a failed sign-in, goes to ErrorToastHelper,
                        // which shows its own message, so toast stays null.
                        switch (code) {
                            case -22:
                                toast = CustomToast.makeTextFromResource(activity, R.string.lilith_sdk_login_google_not_valid, Toast.LENGTH_SHORT);
                                break;
                            case -20:
                                return;
                            case 12006:
                                String loginName = getLoginName();
                                toast = CustomToast.makeText(activity, activity.getString(R.string.lilith_sdk_abroad_err_login_bound, loginName, loginName), Toast.LENGTH_SHORT);
                                break;
                            default:
                                ErrorToastHelper.showLoginError(activity, code);
                                break;
                        }
                        if (toast != null) toast.show();
                    }
                }
            });
        }
        super.onLoginResult(success, code, loginInfo);
    }

    @Override
    public Map<String, String> getLoginInfo() {
        // Returns the live map and not a copy, so callers see later updates.
        return loginInfo3;
    }

    @Override
    public String getLoginName() {
        // Falls back to the base name when no activity is available to read resources.
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getResources().getString(R.string.lilith_sdk_google_login_name);
        } else {
            return super.getLoginName();
        }
    }
}
