/*
 * Checks that player_id and pass are present and non-empty, records player_id as user_name in
 * extraInfo, and reports success with the map unchanged. It provides no button view.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

public class MobileLoginStrategy extends BaseLoginStrategy {

    public MobileLoginStrategy(Activity activity, LoginType type, LoginCallback listener) {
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

        // Written after the start method has cleared extraInfo, so it survives into the handler
        // call that onLoginResult makes.
        getExtraInfo().putString("user_name", playerId);

        onLoginResult(true, 0, info);
    }

    @Override
    public View createButtonView(int index) {
        return null;
    }

}
