/*
 * Intercepts account API responses to show a maintenance announcement. Both onSuccess and
 * onFailure first pass the response JSON to showMaintenanceDialog. When its "maint" object has
 * "is_maint" equal to 0, a broadcast with "type" 16 is sent, a non-cancelable dialog is shown, and
 * the response goes no further. Otherwise the response is forwarded to onSuccessHandled or
 * onFailureHandled for subclasses to override. The host Activity is held weakly, and if it has
 * been collected the response is forwarded.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class MaintenanceNotifier extends AccountApiCallback {
    public WeakReference<Activity> ref;

    public void onSuccessHandled(int returnCode, Map<String, String> params, JSONObject obj) {
    }

    public void onFailureHandled(int returnCode, Map<String, String> params, JSONObject obj) {
    }

    public MaintenanceNotifier(Activity host) {
        this.ref = new WeakReference<>(host);
    }

    /**
     * Returns true only when the dialog was shown. A collected Activity, null JSON, an absent or
     * non-object "maint", or an "is_maint" other than 0 all return false.
     */
    private boolean showMaintenanceDialog(JSONObject obj) {
        final Activity activity = this.ref.get();
        if (activity == null || obj == null) {
            return false;
        }
        int isMaintain = 0;
        String url = null;
        String msg = null;
        String btnMsg = null;
        if (obj.has("maint")) {
            JSONObject maintObj = obj.optJSONObject("maint");
            // A missing "is_maint" defaults to -1, so, like a value of 1, it leaves isMaintain at
            // 0 and no dialog appears.
            if (maintObj != null) {
                // an "is_maint" value of 0 triggers the dialog
                isMaintain = maintObj.optInt("is_maint", -1) == 0 ? 1 : 0;
                url = maintObj.optString("url");
                msg = maintObj.optString("msg");
                btnMsg = maintObj.optString("button");
            }
        }
        if (isMaintain == 0) {
            return false;
        }
        // The broadcast action comes from the SdkRuntime context rather than the Activity, and is
        // sent before the dialog is built.
        Intent sdkIntent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
        sdkIntent.putExtra("type", 16);
        activity.sendBroadcast(sdkIntent);
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setCancelable(false);
        // 8 and 0 are the values of View.GONE and View.VISIBLE.
        dialog.setTitleRightVisibility(8);
        dialog.setTitleText(ValidationUtils.getStringResource(activity, SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_title_announcement", "lilith_sdk_domestic_title_announcement"));
        dialog.setContent(msg);
        // optString returns "" for missing keys, so the link button appears only when both "url"
        // and "button" are present and non-empty.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(btnMsg)) {
            dialog.setLeftButtonVisibility(8);
        } else {
            final Uri uri = Uri.parse(url);
            dialog.setLeftButtonVisibility(0);
            dialog.setLeftButton(btnMsg, new CommonDialog.ButtonClickListener() {

                @Override
                public void onButtonClick(CommonDialog dialog, int which) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            });
        }
        dialog.setRightButtonVisibility(8);
        dialog.show();
        return true;
    }

    @Override
    public final void onSuccess(int returnCode, Map<String, String> params, JSONObject obj) {
        if (!showMaintenanceDialog(obj)) {
            onSuccessHandled(returnCode, params, obj);
        }
    }

    @Override
    public final void onFailure(int returnCode, Map<String, String> params, JSONObject obj) {
        if (!showMaintenanceDialog(obj)) {
            onFailureHandled(returnCode, params, obj);
        }
    }
}
