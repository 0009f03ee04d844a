/*
 * Checks every success or failure response for a "maint" block before the subclass sees it. The
 * subclass hooks onNoMaintenanceFallback and onNoMaintenance run only when no notice was shown.
 * The activity is held weakly; once it is gone, or when the response is null, the check reports no
 * notice and the hooks run. Showing a notice sends a type 16 broadcast first and then opens a
 * non-cancelable dialog.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * ApiCallback that intercepts responses to check whether the backend
 * has flagged the app as under maintenance (via the "maint" response field).
 * When a maintenance notice is detected, a dialog is displayed automatically
 * and the subclass callback methods are suppressed.
 */
public class MaintenanceHandler extends ApiCallback {

    public WeakReference<Activity> activityRef;

    public MaintenanceHandler(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Declared final so subclasses cannot skip the check; they override onNoMaintenanceFallback
     * instead, which does nothing by default.
     */
    @Override
    public final void onSuccess(int apiCode, Map<String, String> params, JSONObject response) {
        if (!showMaintenanceIfAny(response)) {
            onNoMaintenanceFallback(apiCode, params, response);
        }
    }

    public void onNoMaintenanceFallback(int apiCode, Map<String, String> params, JSONObject response) {
    }

    @Override
    public final void onFailure(int apiCode, Map<String, String> params, JSONObject response) {
        if (!showMaintenanceIfAny(response)) {
            onNoMaintenance(apiCode, params, response);
        }
    }

    public void onNoMaintenance(int apiCode, Map<String, String> params, JSONObject response) {
    }

    /**
     * Returns true only when it showed the notice. Example: {"maint":{"is_maint":0,"msg":"Back
     * soon"}} shows a dialog with that text and no button, while a missing is_maint reads as -1
     * and shows nothing.
     */
    private boolean showMaintenanceIfAny(JSONObject response) {
        Activity host = activityRef.get();
        if (host == null || response == null) {
            return false;
        }

        JSONObject maintBlock;
        String linkUrl = null;
        boolean restrict = false;
        String bodyText = null;
        String actionText = null;

        if (response.has("maint") &&
                (maintBlock = response.optJSONObject("maint")) != null) {
            // The notice is shown only when "is_maint" is 0
            int restrictFlag = maintBlock.optInt("is_maint", -1);
            restrict = restrictFlag == 0;
            linkUrl = maintBlock.optString("url");
            bodyText = maintBlock.optString("msg");
            actionText = maintBlock.optString("button");
        }

        if (restrict) {
            // The broadcast goes out before the dialog is built, and its action is the SDK dir
            // name of the runtime context.
            Intent signal = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
            signal.putExtra("type", 16);
            host.sendBroadcast(signal);

            CommonDialog notice = new CommonDialog(host);
            notice.setCancelable(false);
            notice.setTitleRightVisibility(View.GONE);
            notice.setTitleText(ValidationUtils.getStringResource(host, SdkRuntime.getInstance().isForeign(),
                    "lilith_sdk_abroad_title_announcement", "lilith_sdk_domestic_title_announcement"));
            notice.setContent(bodyText);

            // The left button appears only when both url and button text are non-empty; clicking
            // it opens the link without closing the dialog. If either is empty, no button is
            // shown.
            if (!TextUtils.isEmpty(linkUrl) && !TextUtils.isEmpty(actionText)) {
                final Uri destination = Uri.parse(linkUrl);
                notice.setLeftButtonVisibility(View.VISIBLE);
                notice.setLeftButton(actionText, new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(CommonDialog dialog, int which) {
                        Intent openLink = new Intent(Intent.ACTION_VIEW);
                        openLink.setData(destination);
                        host.startActivity(openLink);
                    }
                });
            } else {
                notice.setLeftButtonVisibility(View.GONE);
            }

            notice.setRightButtonVisibility(View.GONE);
            notice.show();
            return true;
        }
        return false;
    }
}
