/*
 * Routes share actions from the login-strategy layer to TwitterShareHelper. Action 10 shares a
 * photo, 13 a video and 11 text, each through the current top activity; any other id fails at once
 * with -1. The listener is kept in a field so that doAction and the share methods can report
 * success as (true, 0) and failure as (false, -1).
 */
package com.galnotra.sdk;

import android.content.Context;
import android.os.Bundle;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.util.LLog;

public class TwitterShareStrategy extends LoginResultHandler {
    public BaseLoginStrategy.ActionResultListener callback;

    public final static String LOG_TAG = "TwitterShareStrategy";
    public final static int ERROR_CODE_SHARE = 50010;

    @Override
    public void onLoginCallback(int actionId, Bundle payload, BaseLoginStrategy.ActionResultListener callback) {
        // Stored before dispatch and replaced on every call, so only the latest caller receives
        // the result.
        this.callback = callback;

        switch (actionId) {
            case 10:
            case 11:
            case 13: {
                doAction(actionId, payload);
            }
            break;

            default:
                if (callback != null) {
                    callback.onResult(false, -1, null);
                }
                break;
        }
    }

    private void doAction(int action, Bundle bundle) {
        if (action == 10) {
            // photo share
            String content = bundle.getString("share_text");
            String filePath = bundle.getString("share_file_path");
            // With no photo path, the image picker is opened with request code 50010 and no result
            // is reported here.
            if (filePath == null || filePath.length() == 0) {
                BitmapUtils2.pickImage(SdkRuntime.getInstance().getCallbackCenter().getTopActivity(), ERROR_CODE_SHARE);
            } else {
                sharePhotoAction(SdkRuntime.getInstance().getCallbackCenter().getTopActivity(), content, filePath);
            }
        } else if (action == 13) {
            // video share
            String content = bundle.getString("share_text");
            String filePath = bundle.getString("share_file_path");
            // A video share needs a path; an empty one fails immediately.
            if (filePath == null || filePath.length() == 0) {
                LLog.e(LOG_TAG, "share: filePath is empty");
                callback.onResult(false, -1, null);
            } else {
                shareVideoAction(SdkRuntime.getInstance().getCallbackCenter().getTopActivity(), content, filePath);
            }
        } else {
            // text share
            String content = bundle.getString("share_text");
            // shareText also returns true when it fell back to the web address, so that case is
            // reported as success.
            if (!TwitterShareHelper.getInstance().shareText(SdkRuntime.getInstance().getCallbackCenter().getTopActivity(), content)) {
                callback.onResult(false, -1, null);
            } else {
                callback.onResult(true, 0, null);
            }
        }
    }

    /**
     * A null context is only logged; the share is still attempted.
     */
    private void sharePhotoAction(Context context, String content, String imagePath) {
        if (context == null) {
            LLog.e(LOG_TAG, "doAction: ============sharePhoto context is null==============");
        }
        if (!TwitterShareHelper.getInstance().sharePhoto(context, content, imagePath)) {
            callback.onResult(false, -1, null);
        } else {
            callback.onResult(true, 0, null);
        }
    }

    private void shareVideoAction(Context context, String content, String videoPath) {
        if (!TwitterShareHelper.getInstance().shareVideo(context, content, videoPath)) {
            callback.onResult(false, -1, null);
        } else {
            callback.onResult(true, 0, null);
        }
    }
}
