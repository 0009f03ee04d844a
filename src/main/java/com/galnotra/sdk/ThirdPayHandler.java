/*
 * Reports third-party payment details for the current user under request code 313. The report
 * combines the user's uid and token with the charge context, a timestamp in milliseconds and two
 * fields from the order info.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方支付信息上报
 */
public class ThirdPayHandler extends BaseProtoHandler {

    public void reportExtInfo(String chargeContext, Map<String, String> orderInfo) {
        // Nothing is sent without order info or a non-empty charge context.
        if (null == orderInfo || TextUtils.isEmpty(chargeContext)) {

            return;
        }

        try {
            Map<String, String> params = new HashMap<>();
            // These stay empty strings when there is no user manager or no current user, and the
            // report is still sent.
            String appUid = "";
            String appToken = "";
            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            if (userManager != null) {
                User user = userManager.getCurrentUser();
                if (user != null) {
                    appUid = String.valueOf(user.getAppUid());
                    appToken = user.getAppToken();
                }
            }
            // String.valueOf turns a missing context into the text "null", while a missing
            // pay_item_id is stored as a null value.
            String payContext = String.valueOf(orderInfo.get("context"));
            String payItemId = orderInfo.get("pay_item_id");

            params.put("app_uid", appUid);
            params.put("app_id", chargeContext);
            params.put("app_token", appToken);
            params.put("time_stamp", String.valueOf(System.currentTimeMillis()));
            params.put("pay_item_id", payItemId);
            params.put("context", payContext);
            this.sendRequest(313, params);
            LLog.d("ThirdPayHandler", ">>> reportExtInfo end >>>");
        } catch (Exception e) {
            // Any exception while building or sending is logged and swallowed, so callers get no
            // sign of failure.
            LLog.e("ThirdPayHandler", e.toString());
        }
    }

    @Override
    public void onResult(int reqType, Map<String, String> params, Bundle attachedInfo,
                         boolean ok, int errorCode, JSONObject data) {

    }
}
