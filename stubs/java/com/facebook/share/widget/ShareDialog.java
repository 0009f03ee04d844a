// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.internal.FacebookDialogStandIn;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogStandIn<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Always false for every content type, unlike the SDK, which checks the type against the
        // share modes it can use.
        return false;
    }

    /** Shows through a dialog with no callback of its own, so the outcome is not reported. */
    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content);
    }
}
