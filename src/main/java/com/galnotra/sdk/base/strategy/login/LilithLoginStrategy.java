/*
 * Base for password logins that require a non-empty player_id and pass. It replaces pass in the
 * map with PasswordEncoder's encoding of the password followed by the fixed suffix PassHandler,
 * then reports success, so the handlers receive only the encoded value. Subclasses still supply
 * the button view.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.text.TextUtils;

import com.galnotra.sdk.PasswordEncoder;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

public abstract class LilithLoginStrategy extends BaseLoginStrategy {

    public LilithLoginStrategy(Activity activity, LoginType type, LoginCallback listener) {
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

        // For pass abc the encoded input is abcPassHandler. The map is edited in place, so the
        // plain value is gone once this call returns.
        final String encryptPass = PasswordEncoder.encode(passwd + "PassHandler");
        info.put("pass", encryptPass);
        onLoginResult(true, 0, info);
    }

}
