// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook;

import android.content.Intent;

/** Routes activity results to the dialogs registered on it; nothing here starts a Facebook screen. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // No callbacks are kept, so unlike the SDK's manager this never claims a
                    // result.
                    return false;
                }
            };
        }
    }
}
