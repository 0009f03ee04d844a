package sh.lilith.lilithchat.common.task;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.util.ToastHelper;
import sh.lilith.lilithchat.lib.log.Logger;

/**
 * A action with timestamp recorded.
 */
public abstract class TimedAction {

    /**
     * Zero until setSeq runs, so expiry and elapsed time count from the moment a seq is assigned.
     */
    private long startTime;

    private int timeoutMillis;

    private int actionId;
    protected JSONObject params;
    protected int seq;

    public TimedAction(int actionId, JSONObject params, int timeoutMillis) {
        this.actionId = actionId;
        this.params = params;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * A timeout of zero or below never expires; the action waits for a response only.
     */
    public boolean isExpired() {
        return timeoutMillis > 0 && System.currentTimeMillis() - startTime > timeoutMillis;
    }

    /**
     * Each send gets a new seq and restarts the clock, so a retried action times itself afresh.
     */
    public void setSeq(int seq) {
        this.seq = seq;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Capped at the timeout: with a 5000 ms timeout and 7000 ms passed, this returns 5000.
     */
    public long getElapsedTime() {
        long elapsed = System.currentTimeMillis() - startTime;
        return elapsed > timeoutMillis ? timeoutMillis : System.currentTimeMillis() - startTime;
    }

    public JSONObject getParams() {
        return params;
    }

    public int getActionId() {
        return actionId;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * when execute throws exception, will notify
     *
     * @param e the throws exception
     */
    public void onException(Exception e) {
    }

    /**
     * callback on action failed
     */
    public void onError(int errorCode, String errorMessage) {
        // The toast appears in debug builds only; release builds show nothing here.
        if (Logger.DEBUG) {
            ToastHelper.showToast(errorMessage + "[error code:" + errorCode + "]");
        }
    }

    /**
     * callback on action succeed
     *
     * @param data the response data
     */
    public abstract void onSuccess(JSONObject data);

    /**
     * callback when the action expires before a response arrives.
     */
    public void onPrepare() {
    }

    /**
     * called before the result callbacks.
     */
    public void onStart() {
    }

    /**
     * called after the result callbacks.
     */
    public void onEnd() {
    }

    /**
     * action execute task, maybe throws exception, use onException
     *
     * @throws UnsupportedEncodingException if encoding is not supported
     */
    public abstract void execute() throws UnsupportedEncodingException;
}
