package sh.lilith.lilithchat.common.task;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * A timedAction that is sent again on timeout or error until its retry count is used up.
 * A retry count of -1 retries without limit.
 */
public abstract class RetryAction extends TimedAction {
    /**
     * Remaining retries; -1 means unlimited and is never decremented.
     */
    private int retryCount;

    /**
     * Kept here because the parent's timeout field is private.
     */
    private int timeoutMillis2;

    public RetryAction(int actionId, JSONObject params, int timeoutMillis, int maxRetry) {
        super(actionId, params, timeoutMillis);

        this.retryCount = maxRetry;
        this.timeoutMillis2 = timeoutMillis;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();

        // With retries used up the expiry ends in onFinish; otherwise the action is sent again
        // with a new seq.
        if (retryCount <= 0 && retryCount != -1) {  // -1 表示无限重试
            onFinish();
        } else {
            if (retryCount > 0) {
                --retryCount;
            }
            ActionManager.getInstance().send(this);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);

        // Counts against the same budget as expiries: maxRetry 2 allows two resends in total
        // across both paths.
        if (retryCount <= 0 && retryCount != -1) {
            onFinalFailure(errorCode, errorMessage);
        } else {
            if (retryCount > 0) {
                --retryCount;
            }
            // wait out the rest of the timeout before sending again
            long timeout = timeoutMillis2 - getElapsedTime();
            if (timeout <= 0) {
                ActionManager.getInstance().send(this);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ActionManager.getInstance().send(RetryAction.this);
                    }
                }, timeout);
            }
        }
    }

    /**
     * called when an error arrives and no retries are left
     */
    public abstract void onFinalFailure(int errorCode, String errorMessage);

    /**
     * called when the action expires and no retries are left
     */
    public abstract void onFinish();
}
