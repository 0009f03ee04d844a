/*
 * Fetches a share link for the configured app id from the /sharelink endpoint. The link is
 * reported either as-is or, on request, as the path of a saved QR code image. The request is
 * posted to the main handler and the response is parsed in the HTTP callback. Every outcome ends
 * in notifyResult, which either broadcasts or calls the given callback. With no app id configured,
 * the method returns without any request or report.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareLinkHelper {
    public static ShareLinkHelper instance;

    public static ShareLinkHelper getInstance() {
        if (instance == null) {
            synchronized (ShareLinkHelper.class) {
                if (instance == null) {
                    instance = new ShareLinkHelper();
                }
            }
        }
        return instance;
    }

    /**
     * width and height matter only when returnWithQr is true, where they set the QR bitmap size;
     * requestId is echoed back only in the broadcast form.
     */
    public void requestShareLink(final Context context, final int width, final int height, final boolean returnWithQr, final int requestId, final ShareLinkCallback callback) {
        String appId = SdkRuntime.getInstance().getAppConfig().getAppId();
        if (TextUtils.isEmpty(appId)) {
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("pool_id", appId);

        final HttpEngine.HttpCallback httpCallback = new HttpEngine.HttpCallback() {
            @Override
            public void onResponse(int statusCode, String responseText, Bundle extra) {
                try {
                    JSONObject obj = new JSONObject(responseText);
                    String msg = (String) obj.opt("msg");
                    JSONArray array = obj.optJSONArray("data");
                    // Success needs msg equal to "success" and a non-empty data array, whose first
                    // string is the link. Anything else, including a JSONException, falls through
                    // to a failure report.
                    if ("success".equals(msg) && array != null && array.length() >= 1) {
                        String resultData = array.getString(0);
                        // With returnWithQr the link is replaced by the saved file's path, so an
                        // empty path from encoding or saving counts as a failure.
                        if (returnWithQr) {
                            Bitmap bitmap = QrCodeGenerator.createQrCode(resultData, width, height);
                            resultData = BitmapUtils2.saveBitmapToFile(context, bitmap);
                        }
                        if (!TextUtils.isEmpty(resultData)) {
                            notifyResult(context, true, resultData, requestId, callback);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notifyResult(context, false, "", requestId, callback);
            }

            @Override
            public void onFailure(int statusCode, Exception error, Bundle extra) {
                notifyResult(context, false, "", requestId, callback);
            }
        };

        // The postHttpsSync call is posted to the main handler, so requestShareLink returns at
        // once; the proxy-check listener receives the same port, path and params.
        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                SdkRuntime.getInstance().getHttpsEngine().postHttpsSync(SdkRuntime.getInstance().getHttpsEngine().getFinalHost(), BroadcastActions.ApiEndpoints.getPort(), "/sharelink", params, null, new ProxyCheckRequestListener(httpCallback, BroadcastActions.ApiEndpoints.getPort(), "/sharelink", params));
            }
        });
    }

    private void notifyResult(Context context, boolean success, String resultData, int requestId, final ShareLinkCallback callback) {
        // With no callback the result goes out as a type 25 broadcast with the request id; otherwise
        // code 0 means success and -1 failure.
        if (callback == null) {
            Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(context));
            intent.putExtra("type", 25);
            intent.putExtra("success", success);
            intent.putExtra("qrcode_inside_path", resultData);
            intent.putExtra("request_id", requestId);
            SdkRuntime.getInstance().sendBroadcastIntent(intent);
        } else {
            callback.onShareResult(new TaggedValue<>("", success ? 0 : -1, resultData));
        }
    }

    public interface ShareLinkCallback {
        void onShareResult(TaggedValue<String> result);
    }
}
