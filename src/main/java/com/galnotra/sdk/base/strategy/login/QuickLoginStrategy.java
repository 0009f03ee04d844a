/*
 * Device-based login that needs no user credentials. It fills player_id with a device identifier,
 * falling back through several sources and finally to a random 32-character string. Pass is set to
 * an empty string, and success is reported for every non-null map.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.Map;

public abstract class QuickLoginStrategy extends BaseLoginStrategy {

    public static final String TAG = "QuickLoginStrategy";

    public QuickLoginStrategy(Activity activity, LoginType type, LoginCallback listener) {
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
        if (info == null) {
            onLoginResult(false, -1, info);
            return;
        }

        info.put("use_error[]", "139");

        Context context = SdkRuntime.getInstance().getContext();
        // The emulator source is tried only when this returns null, but the next check also
        // catches an empty result: an odd-device id of "" skips the emulator source and goes
        // straight to getMustDeviceId.
        String imei = DeviceUtils.getOddDeviceCompatUniqueId(context);
        if (null == imei) {
            imei = DeviceUtils.getEmulatorCompatUniqueId(context);
        }

        if (TextUtils.isEmpty(imei)) {
            imei = DeviceUtils.getMustDeviceId(context);
        }

        // 取不到设备标识时使用随机串
        info.put("player_id",
                TextUtils.isEmpty(imei) ? AppUtils.getStringRandom(32) : imei);
        // Together with the player_id set above, this overwrites whatever loginInfo or the caller
        // supplied for these keys.
        info.put("pass", "");

        onLoginResult(true, 0, info);
    }
}
