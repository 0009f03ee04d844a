// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.internal.FacebookDialogStandIn;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog extends FacebookDialogStandIn<GameRequestContent, GameRequestDialog.Result> {
    public GameRequestDialog(Activity activity) {
    }

    public static boolean canShow() {
        // Always false here, unlike the SDK, whose GameRequestDialog.canShow answers true.
        return false;
    }

    public static final class Result {
        private final List<String> requestRecipients;

        public Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
