// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.share.internal.FacebookDialogStandIn;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogStandIn<AppInviteContent, AppInviteDialog.Result> {
    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        // Always false here; the SDK reports whether a native or web invite dialog is available.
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
