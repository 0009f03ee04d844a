/*
 * Collects the login fields in one map, which performLogin fills and getLoginInfo returns.
 * Caller-supplied info is merged in first, and the sign-in id and token are added only on success.
 * Every outcome ends in onLoginResult with that same map.
 */
package com.galnotra.sdk.base.strategy.login.twitter;

import android.app.Activity;
import android.view.View;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Login strategy backed by Twitter sign-in. The Twitter user id and its token go on as
 * "player_id" and "pass" in the login info, as the other third-party strategies do.
 */
public class TwitterLoginStrategy extends BaseLoginStrategy {
    public final static String LOG_TAG = "TwitterLoginStrategy";

    /**
     * Lives as long as the strategy, so entries from an earlier call stay unless they are
     * overwritten.
     */
    public final Map<String, String> twitterLoginInfo = new HashMap<String, String>();

    public TwitterLoginStrategy(Activity activity, LoginType type, LoginCallback callback) {
        super(activity, type, callback);
    }

    @Override
    public View createButtonView(int index) {
        // The chooser has no Twitter button; Twitter is offered by the uiless lists (LoginItem 11).
        return null;
    }

    @Override
    public void performLogin(Map<String, String> info) {
        if (info != null) twitterLoginInfo.putAll(info);
        Activity activity = getActivity();
        if (activity == null) {
            // With no activity to sign in from, failure is reported at once with code -1 and no
            // sign-in is attempted.
            onLoginResult(false, -1, twitterLoginInfo);
            return;
        }
        new TwitterAuthClient().authorize(activity, new TwitterAuthClient.Callback() {
            @Override
            public void success(String userId, String token) {
                twitterLoginInfo.put("player_id", userId);
                twitterLoginInfo.put("pass", token);
                // extraInfo comes from BaseLoginStrategy. The same id and token are stored there
                // under the third-party keys as well.
                extraInfo.putString("third_party_open_id", userId);
                extraInfo.putString("third_party_access_token", token);
                onLoginResult(true, 0, twitterLoginInfo);
            }

            @Override
            public void failure(String message) {
                LLog.d(LOG_TAG, "Twitter sign-in failed: " + message);
                // The message is only logged; the caller gets the generic -1 failure.
                onLoginResult(false, -1, twitterLoginInfo);
            }
        });
    }

    @Override
    public Map<String, String> getLoginInfo() {
        return twitterLoginInfo;
    }
}
