// Stand-in for Twitter sign-in: no Twitter service here; a sign-in fails unless a test's own call has named the next account (signInNextAs).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

public class TwitterAuthClient {
    /** Result of one sign-in. */
    public interface Callback {
        void success(String userId, String token);

        void failure(String message);
    }

    private static String[] nextAccount;

    /** Test hook: the next sign-in succeeds as this user with this token (once). */
    public static synchronized void signInNextAs(String userId, String token) {
        nextAccount = new String[]{userId, token};
    }

    /**
     * Answers at once, unlike Twitter Kit, which first opens the Twitter app or a web sign-in.
     */
    public void authorize(Activity activity, Callback callback) {
        String[] account;
        synchronized (TwitterAuthClient.class) {
            account = nextAccount;
            nextAccount = null;
        }
        if (account != null) {
            callback.success(account[0], account[1]);
        } else {
            callback.failure("Twitter sign-in is not available on this device");
        }
    }
}
