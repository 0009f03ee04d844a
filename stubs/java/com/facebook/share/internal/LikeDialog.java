// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.internal;

import android.app.Activity;
import android.os.Bundle;

public class LikeDialog extends FacebookDialogStandIn<LikeContent, LikeDialog.Result> {
    public LikeDialog(Activity activity) {
    }

    public static boolean canShowNativeDialog() {
        // Always false here, as is canShowWebFallback; the SDK answers from what the device can
        // show.
        return false;
    }

    public static boolean canShowWebFallback() {
        return false;
    }

    public static final class Result {
        private final Bundle data;

        public Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }
}
