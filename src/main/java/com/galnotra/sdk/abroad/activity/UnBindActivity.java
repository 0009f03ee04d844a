/*
 * Invisible screen that removes the login type given as "unbind_type" from the current user.
 * onCreate registers unbindCallback and sends the request through handler 2. The callback's
 * success or error becomes a single type 4 broadcast built by broadcastUnbindResult, after which
 * the screen finishes. A missing extra reports failure right away, with no request sent.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.BindHandler;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UpdateEventListener;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

/**
 * Invisible screen that unbinds the login type given as "unbind_type" from the current user
 * (request 6, BindHandler.loginWithType), then broadcasts the user's new uid and token (type 4)
 * and finishes.
 */
public class UnBindActivity extends BaseActivity {

    public static final String TAG = "UnBindActivity";

    /**
     * Registered in onCreate only when a type was given; removed in onDestroy.
     */
    public final UpdateEventListener unbindCallback = new UpdateEventListener() {
        @Override
        public void onSuccess(int proto, Map<String, String> param) {
            LLog.d(TAG, "Unbind success...");
            broadcastUnbindResult(true);
        }

        @Override
        public void onError(int errCode, Map<String, String> param) {
            LLog.d(TAG, "Unbind failed, errCode = " + errCode);
            broadcastUnbindResult(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in BindActivity, this must come before super.onCreate so the screen opens without
        // visible content.
        setTranslucent(true);
        super.onCreate(savedInstanceState);
        LoginType unbindType = (LoginType) getIntent().getSerializableExtra("unbind_type");
        if (unbindType == null) {
            // No listener is registered on this path, so the remove in onDestroy has nothing to
            // remove.
            broadcastUnbindResult(false);
            return;
        }
        // Registered before the request is sent, so a quick answer is still delivered.
        addActivityListener(unbindCallback, 0);
        ((BindHandler) SdkRuntime.getInstance().getHandler(2)).loginWithType(unbindType, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeActivityListener(unbindCallback);
    }

    /**
     * On success the user that the server returned is reported; a failure, or no current user,
     * is reported without credentials.
     */
    private void broadcastUnbindResult(boolean success) {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 4);
        // The user is read only on success; on failure the branch below runs even when a user is
        // logged in.
        User user = success ? ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser() : null;
        if (user != null) {
            intent.putExtra("success", true);
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());
            // Only the success broadcast is limited to the app's own package.
            intent.setPackage(getPackageName());
        } else {
            intent.putExtra("success", false);
        }
        sendBroadcast(intent);
        // Both outcomes end the screen after one broadcast.
        finish();
    }
}
