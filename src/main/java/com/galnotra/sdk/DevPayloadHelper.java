/*
 * Wraps a caller-supplied pay context string into a JSON payload and parses such payloads back.
 * buildPayPayload stores the context under "context", plus "notify_url" from the user manager and
 * the current user's "app_uid" when present. parsePayContext reads the same keys into a
 * StringTriple (first = notify_url, second = context, third = app_uid), or, for input that is not
 * such JSON, returns the whole string as the second value.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 开发者支付数据管理
 *
 */

public class DevPayloadHelper {

    /**
     * 组装开发者传过来的支付数据
     *
     * @param payContext 开发者传入的透传参数
     *
     * @return JSON 字符串, 出错时为 null
     */
    public static String buildPayPayload(String payContext) {
        JSONObject jsonObject = new JSONObject();

        try {
            // A null context becomes "" so the "context" key is always written; parsePayContext
            // reads it with getString, which throws when the key is absent.
            jsonObject.put("context", payContext == null ? "" : payContext);

            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            String notifyUrl = userManager.getString("notify_url");
            // The notify_url key is written only when non-empty, which is why the parser checks
            // has() before reading it.
            if (!TextUtils.isEmpty(notifyUrl)) {
                jsonObject.put("notify_url", notifyUrl);
            }

            User user = userManager.getCurrentUser();
            if(user!=null){
                jsonObject.put("app_uid",user.getAppUid());
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put throws JSONException, giving the documented null result.
        return null;
    }

    /**
     * 解析开发者的 payContext, 解析不出来则说明开发者还在用老的payContext
     *
     * @param payContext
     * @return 返回三元组， 任意属性都可能为空
     */
    public static StringTriple parsePayContext(String payContext) {
        // Null or empty input yields null rather than an empty triple.
        if (TextUtils.isEmpty(payContext)) {
            return null;
        }

        StringTriple stringTriple = new StringTriple();

        try {
            JSONObject jsonObject = new JSONObject(payContext);
            // A JSON object without "context" throws here and falls into the catch, so the raw
            // string becomes the second value.
            stringTriple.setSecond(jsonObject.getString("context"));
            if (jsonObject.has("notify_url")) {
                stringTriple.setFirst(jsonObject.getString("notify_url"));
            }
            
            if (jsonObject.has("app_uid")) {
                stringTriple.setThird(jsonObject.getString("app_uid"));
            }
        } catch (JSONException e) {
            LLog.d("DevPayloadHelper", "json解析失败，也可能是老的订单参数，导致解析不出来，透传参数就是 payContext "+e.toString());
            // For example, input "abc" is not JSON, so the result has second = "abc" and first and
            // third are not set.
            stringTriple.setSecond(payContext);

            return stringTriple;
        }
        return stringTriple;
    }

}
