/*
 * Accepts a login only when the info map holds a non-empty player_id and pass. The map goes on to
 * onLoginResult unchanged, and no button view is supplied.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

public class AutoLoginStrategy extends BaseLoginStrategy {

    public AutoLoginStrategy(Activity activity, LoginType type, LoginCallback listener) {
        super(activity, type, listener);
    }

    /**
     * 方法调用预览：
     * {@link BaseLoginStrategy#startLogin()}
     * {@link BaseLoginStrategy#startBind()}
     * {@link BaseLoginStrategy#startActionReAuth(int, Bundle)}
     */
    @Override
    public void performLogin(Map<String, String> info) {
        // A null map or a missing key fails with -1 before anything is read. Keys that are present
        // but empty are caught by the second check.
        if (info == null || !info.containsKey("player_id") || !info.containsKey("pass")) {
            onLoginResult(false, -1, info);
            return;
        }

        final String playerId = info.get("player_id");
        final String passwd = info.get("pass");

        if (TextUtils.isEmpty(playerId) || TextUtils.isEmpty(passwd)) {
            onLoginResult(false, -1, info);
            return;
        }
        onLoginResult(true, 0, info);
    }

    @Override
    public View createButtonView(int index) {
        // Returning null makes createLoginButton return null, so this strategy shows no login
        // button.
        return null;
    }

}
