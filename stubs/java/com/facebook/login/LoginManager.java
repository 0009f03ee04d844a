// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins (unless a test names the account), requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Facebook login needs the Facebook app or web login, neither of which is here: a login ends in onError,
 * unless a test's own call has named the account the next login signs in as ({@link #signInNextLoginAs}).
 */
public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private AccessToken nextAccount;

    /** Test hook: the next login succeeds as this account (once). */
    public synchronized void signInNextLoginAs(AccessToken account) {
        nextAccount = account;
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        // Only the access token is cleared here; the SDK's logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The CallbackManager is ignored and the callback is called directly; the SDK routes results
     * through the manager's onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken account;
        synchronized (this) {
            account = nextAccount;
            nextAccount = null;
        }
        if (account != null) {
            AccessToken.setCurrentAccessToken(account);
            if (callback != null) {
                callback.onSuccess(new LoginResult(account));
            }
        } else if (callback != null) {
            callback.onError(new FacebookException("Facebook login is not available on this device"));
        }
    }
}
