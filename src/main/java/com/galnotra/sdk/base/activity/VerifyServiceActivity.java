/*
 * Runs a Tencent captcha and reports the outcome, either through broadcasts or as an activity
 * result. onCreate shows the captcha only for the qq service type and finishes at once for any
 * other. When the captcha passes and the outside flag is set, the ticket goes to the request
 * handler, and serviceCallback waits for code 304 before broadcasting success or failure and
 * finishing. Otherwise the ticket or a failure flag is returned with setResult code 10001. Each
 * path ends in finishWithResult.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.CodeResultListener;
import com.galnotra.sdk.RequestSender;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.LLog;
import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyServiceActivity extends BaseVerifyServiceActivity {

    public TCaptchaDialog captchaDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sendSuccessBroadcast(true);

        super.onCreate(savedInstanceState);

        if ("qq".equals(serviceType)) {
            showCaptcha();
        } else {
            finishWithResult(VerifyServiceActivity.this, false);
        }
    }

    /**
     * Handles only code 304 and unregisters itself before broadcasting, so a later response does
     * not broadcast again.
     */
    public CodeResultListener serviceCallback = new CodeResultListener() {
        @Override
        public void onCodeResult(int code, Map<String, String> header, int serviceCode) {
            // This is the failure path: serviceCode is forwarded in the broadcast and the cancel
            // trace is logged.
            if (code == 304) {
                SdkRuntime.getInstance().removeListener(serviceCallback);
                VerifyServiceActivity.this.sendResultBroadcast(VerifyServiceActivity.this, false, null, null, serviceCode);
                finishWithResult(VerifyServiceActivity.this, false);
                LLog.reportTraceLog("click_captcha_cancel", "captcha", "");
            }
        }

        @Override
        public void onJsonResult(int code, Map<String, String> header, JSONObject result) {
            if (code == 304) {
                String token = "";
                String notifyResult = "";
                // If token is missing, both values stay empty. If only notify_result is missing,
                // token is kept and notifyResult stays empty.
                try {
                    token = result.getString("token");
                    notifyResult = result.getString("notify_result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SdkRuntime.getInstance().removeListener(serviceCallback);
                VerifyServiceActivity.this.sendResultBroadcast(VerifyServiceActivity.this, true, token, notifyResult, -1);
                finishWithResult(VerifyServiceActivity.this, false);
            }
        }

    };

    public TCaptchaVerifyListener captchaListener = new TCaptchaVerifyListener() {
        //验证码回调
        @Override
        public void onVerifyCallback(JSONObject jsonResult) {
            // A missing ret defaults to -1, so it falls into the final failure branch, not the
            // -1001 one.
            int result = jsonResult.optInt("ret", -1);
            if (result == 0) {
                //将票据返回给应用server进行校验
                String ticket = jsonResult.optString("ticket", "");
                String randStr = jsonResult.optString("randstr", "");
                LLog.reportTraceLog("click_captcha_complete", "captcha", "json_object=" + jsonResult.toString());
                captchaDialog = null;

                // In this mode the activity returns early and is finished later by
                // serviceCallback, which must be registered before submitting so the 304 response
                // is not missed.
                if (outside) {
                    SdkRuntime.getInstance().addCallback(serviceCallback);
                    ((RequestSender) SdkRuntime.getInstance().getHandler(3)).submitCaptcha(serviceType, ticket, randStr, context, notifyUrl);
                    return;
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("ticket", ticket);
                    resultIntent.putExtra("randstr", randStr);
                    resultIntent.putExtra("server_type", "qq");
                    resultIntent.putExtra("verify_state", true);
                    // The caller receives the ticket and randstr under result code 10001 with
                    // verify_state true.
                    setResult(10001, resultIntent);
                }

            } else if (result == -1001) {
                captchaDialog = null;

                if (outside) {
                    sendResultBroadcast(VerifyServiceActivity.this, false, null, null, result);
                } else {
                    sendFailureResult();
                }
                LLog.reportTraceLog("click_captcha_cancel", "captcha", "json_object=" + jsonResult.toString());
            } else {
                captchaDialog = null;

                if (outside) {
                    sendResultBroadcast(VerifyServiceActivity.this, false, null, null, result);
                } else {
                    sendFailureResult();
                }
                LLog.reportTraceLog("click_captcha_cancel", "captcha", "json_object=" + jsonResult.toString());
            }

            // Reached on every path except the outside-mode submission above.
            finishWithResult(VerifyServiceActivity.this, false);
        }
    };

    /**
     * Marks the qq verification as failed for an in-process caller, using the same 10001 result
     * code as the success case.
     */
    private void sendFailureResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("server_type", "qq");
        resultIntent.putExtra("verify_state", false);
        setResult(10001, resultIntent);
    }

    private void showCaptcha() {
        String tCaptchaId = SdkRuntime.getInstance().getAppConfig().getCaptchaAppId();
        // Without a captcha app id the activity finishes without showing anything and records the
        // reason.
        if (TextUtils.isEmpty(tCaptchaId)) {
            finishWithResult(VerifyServiceActivity.this, false);
            LLog.reportTraceLog("page_captcha", "captcha", "tCaptchaId=null");
            return;
        }

        // The language is sent as URL-encoded JSON: for locale language en this becomes
        // %7B%22userLanguage%22%3A%22en%22%7D. With a null locale, or if encoding fails, it stays
        // empty.
        String userLanguage = "";
        Locale locale = SdkRuntime.getInstance().getLocale();
        if (locale != null) {
            String language = locale.getLanguage();
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("userLanguage", TextUtils.isEmpty(language) ? "" : language);
                userLanguage = URLEncoder.encode(jsonData.toString(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        captchaDialog = new TCaptchaDialog(this, tCaptchaId, captchaListener, userLanguage);
        // The dialog cannot be dismissed by Back or by an outside tap, so only the verify callback
        // closes it.
        captchaDialog.setCancelable(false);
        captchaDialog.setCanceledOnTouchOutside(false);

        if (captchaDialog != null && null != captchaListener) {
            captchaDialog.show();
            LLog.reportTraceLog("page_captcha", "captcha", "show");
        }

    }

}
