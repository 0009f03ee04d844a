/*
 * Checks login, password, player ID, verification code and agreement input, and shows a short
 * toast when a check fails. The validate methods delegate the test to ValidationUtils and return
 * its result, so callers can stop on false. A null activity skips only the toast, not the check.
 * showLoginError maps a login error code to a message and shows nothing for codes that need none.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ErrorToastHelper {

    /**
     * 提示登录失败
     */
    public static final void showLoginError(Context context, int error) {
        if (context == null) {
            return;
        }

        String desc = null;
        // -2 maps to the network message and 150 to the activation-code message; 0 and 100 show
        // nothing. Any other code fills the connection message with its text form, so 503 appears
        // as "503".
        switch (error) {
            case -2:
                desc = context.getString(R.string.lilith_sdk_abroad_err_network);
                break;
            case 0:
            case 100:
                break;
            case 150:
                desc = context.getString(R.string.lilith_sdk_abroad_err_acti_not_correct);
                break;
            default:
                desc = context.getString(R.string.lilith_sdk_abroad_err_connection, error+"");
                break;
        }

        if (!TextUtils.isEmpty(desc)) {
            CustomToast.makeText(context, desc, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 密码格式校验失败提示
     */
    public static boolean validatePassword(Activity activity, CharSequence password) {
        boolean validated = ValidationUtils.isValidPasswordLength(password);
        if (!validated && activity != null) {
            // The "6" and "16" format arguments are only the bounds written into the message; the
            // actual length check is in isValidPasswordLength.
            CustomToast.makeText(activity,
                    activity.getString(R.string.lilith_sdk_abroad_err_password_char, "6", "16"),
                    Toast.LENGTH_SHORT).show();
        }
        return validated;
    }

    /**
     * 用户协议校验失败提示
     */
    public static boolean validateProtocol(Activity activity, boolean isChecked) {
        if (!isChecked && activity != null) {
            CustomToast.makeTextFromResource(activity, R.string.lilith_sdk_abroad_err_protocol, Toast.LENGTH_SHORT).show();
        }
        return isChecked;
    }

    /**
     * 玩家ID格式校验失败提示
     */
    public static boolean validatePlayerId(Activity activity, CharSequence username) {
        String name = null;
        if (username != null) {
            name = username.toString();
        }
        boolean validated = ValidationUtils.isValidUsername(name);
        if (!validated && activity != null) {
            StringBuilder builder = new StringBuilder();
            // The allowed symbols are joined with no separator, in the order the collection
            // iterates, to list them in the message.
            for (Character symbol : ValidationUtils.ALLOWED_SYMBOLS) {
                builder.append(symbol);
            }
            CustomToast.makeText(activity,
                    activity.getString(R.string.lilith_sdk_abroad_err_player_id_char,
                            ValidationUtils.MIN_ACCOUNT_LENGTH, ValidationUtils.MAX_NAME_LENGTH, builder.toString()),
                    Toast.LENGTH_SHORT).show();
        }
        return validated;
    }

    /**
     * 校验验证码格式
     */
    public static boolean validateVerifyCode(Activity activity, CharSequence verifyCode) {
        boolean validated = ValidationUtils.isSixDigitCode(verifyCode);
        if (!validated && activity != null) {
            CustomToast.makeText(activity,
                    activity.getString(R.string.lilith_sdk_abroad_err_verify_code_format, 6),
                    Toast.LENGTH_SHORT).show();
        }
        return validated;
    }
}
