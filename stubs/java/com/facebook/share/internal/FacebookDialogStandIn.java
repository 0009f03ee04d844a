// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.internal;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/** Shared part of the dialogs: none can be shown here, so showing one reports an error to its callback. */
public abstract class FacebookDialogStandIn<CONTENT, RESULT> {
    private FacebookCallback<RESULT> callback;

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        // callbackManager is ignored, unlike the SDK, which registers the callback with it to
        // receive the dialog's activity result.
        this.callback = callback;
    }

    public void show(CONTENT content) {
        if (callback != null) {
            callback.onError(new FacebookException(getClass().getSimpleName() + " is not available on this device"));
        }
    }
}
