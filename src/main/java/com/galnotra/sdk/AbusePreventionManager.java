/*
 * Runs a repeating heartbeat for the current user while the TYPE_IS_VIETNAM switch is enabled, and
 * broadcasts a timeout intent when the server reports a guest time limit or when heartbeats keep
 * failing. Four registered listeners drive it: login success and a third-party success callback
 * start the heartbeat, pause cancels it, and resume restarts it only once guestTimedOut is set.
 * The timer task calls sendHeartbeat, and the response listener inspects each reply and counts
 * failures. currentUser, heartbeatTask, failureCount and guestTimedOut are shared between the
 * listener callbacks and the Timer's background thread.
 */
package com.galnotra.sdk;

import android.content.Intent;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AbusePreventionManager extends AbstractInvocable {
    public static final int MAX_FAILED_HEARTBEATS = 10;
    public static final String TAG = "AbusePreventionManager";
    /**
     * Starts the heartbeat and then sets guestTimedOut, which sendHeartbeat needs before it sends
     * anything and onResume needs before it restarts.
     */
    public final AccountApiCallback loginListener = new AccountApiCallback() {

        @Override
        public void onLoginSuccess(int code, Map<String, String> headers, JSONObject json) {
            AbusePreventionManager.this.checkAndStartHeartbeat();
            AbusePreventionManager.this.guestTimedOut = true;
        }
    };
    public User currentUser;
    /**
     * Incremented once per failed heartbeat reply and not reset anywhere in this class.
     */
    public int failureCount = 0;
    /**
     * Identified users are only logged. For other users, a successful reply whose online_limit is
     * "guest_timeout" triggers the timeout broadcast, and any other value (default "normal") is
     * ignored. A failed reply counts toward the failure limit.
     */
    public final SdkEventAdapter heartbeatResponseListener = new SdkEventAdapter() {

        @Override
        public void onDetailedResult(boolean successful, int errorCode, Map<String, String> headers, JSONObject json) {
            if (AbusePreventionManager.this.currentUser != null && AbusePreventionManager.this.currentUser.userInfo.isIdentified()) {
                LLog.e(AbusePreventionManager.TAG, "currentUser.userInfo.isIdentified() = onRequestCallback =" + AbusePreventionManager.this.currentUser.userInfo.isIdentified());
            } else if (successful) {
                if (json.has("online_limit")) {
                    String limitType = json.optString("online_limit", "normal");
                    if ("guest_timeout".equals(limitType)) {
                        AbusePreventionManager.this.notifyGuestTimeout();
                        LLog.re(AbusePreventionManager.TAG, "GUEST_TIMEOUT response=" + json.toString());
                    }
                }
            } else {
                AbusePreventionManager abusePreventionManager = AbusePreventionManager.this;
                abusePreventionManager.handleHeartbeatFailure(abusePreventionManager.currentUser);
            }
        }
    };
    public boolean guestTimedOut = false;
    public static final int HEARTBEAT_INTERVAL_SECONDS = 60;
    public TimerTask heartbeatTask;
    /**
     * A second start path that, unlike login success, leaves guestTimedOut unchanged.
     */
    public final ThirdPartyEventAdapter requestErrorListener = new ThirdPartyEventAdapter() {

        @Override
        public void onSuccessWithParams(int code, int subCode, Map<String, String> extraParams) {
            AbusePreventionManager.this.checkAndStartHeartbeat();
        }
    };
    /**
     * One Timer serves the whole object lifetime; cancelling a single TimerTask leaves it able to
     * schedule a new one.
     */
    public final Timer timer = new Timer();
    public final UserStateListener userStateListener = new UserStateListener() {

        @Override
        public void onPause() {
            AbusePreventionManager.this.cancelHeartbeat();
        }

        @Override
        public void onResume() {
            if (AbusePreventionManager.this.guestTimedOut) {
                AbusePreventionManager.this.checkAndStartHeartbeat();
            }
        }
    };

    @Override
    public void onCreate() {
        // Every listener registered here is removed in onDestroy, which also cancels any running
        // task.
        SdkRuntime.getInstance().addCallback(this.userStateListener);
        SdkRuntime.getInstance().addCallback(this.loginListener);
        SdkRuntime.getInstance().addCallback(this.requestErrorListener);
        SdkRuntime.getInstance().addCallback(this.heartbeatResponseListener);
    }

    @Override
    public void onDestroy() {
        cancelHeartbeat();
        SdkRuntime.getInstance().removeListener(this.userStateListener);
        SdkRuntime.getInstance().removeListener(this.loginListener);
        SdkRuntime.getInstance().removeListener(this.requestErrorListener);
        SdkRuntime.getInstance().removeListener(this.heartbeatResponseListener);
    }

    /**
     * Refreshes currentUser from manager 0 so the response listener checks the latest user.
     * Scheduling happens only when a user exists.
     */
    private void checkAndStartHeartbeat() {
        if (!StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM)) {
            LLog.e(TAG, "Not Vietnam Version");
            return;
        }
        this.currentUser = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (this.currentUser != null) {
            scheduleHeartbeat();
        }
    }

    /**
     * The null check makes repeated starts harmless: while a task is scheduled, further calls add
     * nothing. The first run is immediate (delay 0), then it repeats every 60000 ms, matching
     * HEARTBEAT_INTERVAL_SECONDS times 1000.
     */
    private void scheduleHeartbeat() {
        if (this.heartbeatTask == null) {
            this.heartbeatTask = new TimerTask() {

                @Override
                public void run() {
                    AbusePreventionManager.this.sendHeartbeat();
                }
            };
            this.timer.scheduleAtFixedRate(this.heartbeatTask, 0, 60000);
        }
    }

    /**
     * Runs on the timer thread and re-reads the user on each tick. Only when guestTimedOut is set
     * and the user is unidentified are uid, token and lang added to the app info and passed to
     * handler 11's requestFaceVerification; otherwise the tick sends nothing.
     */
    private void sendHeartbeat() {
        Map<String, String> params = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(params);
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (this.guestTimedOut) {
            if (user != null && !user.userInfo.isIdentified()) {
                params.put("app_uid", String.valueOf(user.getAppUid()));
                params.put("app_token", user.getAppToken());
                params.put("lang", "VIETNAM");
                ((FaceVerifyHandler) SdkRuntime.getInstance().getHandler(11)).requestFaceVerification(params);
            } else {
                return;
            }
        }
    }

    private void handleHeartbeatFailure(User user) {
        LLog.d(TAG, "send heartbeat v2 failed");
        this.failureCount++;
        // The literal 10 matches MAX_FAILED_HEARTBEATS. For an unidentified user, the ninth
        // failure only counts and the tenth broadcasts and cancels the task.
        if (!user.userInfo.isIdentified() && this.failureCount >= 10) {
            notifyGuestTimeout();
        }
    }

    /**
     * Clearing the field is what lets scheduleHeartbeat create a fresh task later.
     */
    private void cancelHeartbeat() {
        TimerTask timerTask = this.heartbeatTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.heartbeatTask = null;
        }
    }

    private void notifyGuestTimeout() {
        broadcastTimeout();
    }

    private void broadcastTimeout() {
        // The action string comes from getSdkDirName for the runtime context; the extras carry
        // type 26 and the current switch state.
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
        intent.putExtra("type", 26);
        intent.putExtra("is_vietnam", StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM));
        SdkRuntime.getInstance().sendBroadcastIntent(intent);
        // Cancelling after broadcasting stops further ticks until some start path schedules again.
        cancelHeartbeat();
    }
}
