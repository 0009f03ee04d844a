/*
 * Runs a version-check request and caches its outcome as one of four states: idle, processing,
 * success or failed. onCreate resets the state and registers callback with SdkRuntime under code
 * 0. registerListener stores a listener weakly and, depending on the state, starts a request or
 * replays the cached outcome. The response arrives through callback: onJsonUpdate parses it into a
 * VersionCheckResult and onMapUpdate records an error code. Both then store the outcome, notify
 * the current listener once and unregister callback. setError, setResult and registerListener are
 * synchronized on this instance, so a registration cannot fall between a state change and its
 * delivery.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.logalihelper.PreferenceStore;
import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionCheckManager extends AbstractInvocable {
    public static final String TAG = "VersionCheckManager";
    /**
     * setState calls and the switch in registerListener use the literal values 0 to 3 rather than
     * these names.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PROCESSING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;
    public PayloadUpdateObserver callback = new PayloadUpdateObserver() {

        @Override
        public void onMapUpdate(Map<String, String> map, int errcode) {
            // Only the error code is kept; the map is ignored and the message stays null.
            VersionCheckManager.this.setError(errcode, null);
            SdkRuntime.getInstance().removeListener(VersionCheckManager.this.callback);
        }

        @Override
        public void onJsonUpdate(JSONObject obj) {
            boolean upgrade;
            boolean notify;
            String msg;
            String url;
            boolean isActivationCodeRequired;
            String queryActivationCodeUrl;
            long eulaVersion;
            // Each absent key falls back to a default: false for flags, null for strings and -1
            // for eula_version.
            if (obj.has("upgrade")) {
                upgrade = obj.optBoolean("upgrade");
            } else {
                upgrade = false;
            }
            if (obj.has("notify")) {
                notify = obj.optBoolean("notify");
            } else {
                notify = false;
            }
            if (obj.has("msg")) {
                msg = obj.optString("msg");
            } else {
                msg = null;
            }
            if (obj.has("url")) {
                url = obj.optString("url");
            } else {
                url = null;
            }
            if (obj.has("is_code_necessary")) {
                isActivationCodeRequired = obj.optBoolean("is_code_necessary");
            } else {
                isActivationCodeRequired = false;
            }
            if (obj.has("code_url")) {
                queryActivationCodeUrl = obj.optString("code_url");
            } else {
                queryActivationCodeUrl = null;
            }
            if (obj.has("eula_version")) {
                eulaVersion = obj.optLong("eula_version");
            } else {
                eulaVersion = -1;
            }

            // store the eula version if none has been saved yet
            try {
                Context context = SdkRuntime.getInstance().getContext();
                // A stored 0, or no stored value, counts as unset, and only then is the response's
                // eula version saved. E.g. a first response with 3 stores 3, and a later one with
                // 5 leaves 3 in place; a response without eula_version stores -1.
                long saveUserEulaVersion = PreferenceStore.getInstance(context).getLong("IS_SHOWED_PROTOCOL_TAG", 0);
                if (saveUserEulaVersion == 0) {
                    PreferenceStore.getInstance(context).putLong("IS_SHOWED_PROTOCOL_TAG", eulaVersion);
                }
            }catch (Exception e){
                // A failure here is printed and skipped, so the result is still built and
                // delivered.
                e.printStackTrace();
            }
            // The static setters assign the field and return the value they were given.
            VersionCheckResult result = new VersionCheckResult();
            VersionCheckResult.setUpgrade(result, upgrade);
            VersionCheckResult.setNotify(result, notify);
            VersionCheckResult.setMsg(result, msg);
            VersionCheckResult.setUrl(result, url);
            VersionCheckResult.setActivateCode(result, isActivationCodeRequired);
            VersionCheckResult.setQueryActivateCodeUrl(result, queryActivationCodeUrl);
            VersionCheckResult.setEulaVersion(result, eulaVersion);
            VersionCheckManager.this.setResult(result);
            SdkRuntime.getInstance().removeListener(VersionCheckManager.this.callback);
        }
    };
    /**
     * Weak, so the manager does not keep the listener alive; it is cleared after setError or
     * setResult delivers to it.
     */
    public WeakReference<VersionCheckListener> client;
    public int errcode;
    public String errmsg;
    /**
     * Volatile, so a read of state outside the synchronized methods sees the latest write.
     */
    public volatile int state;
    public VersionCheckResult versionCheckResult;

    public interface VersionCheckListener {
        void onError(int i, String str);

        void onResult(VersionCheckResult versionCheckResult);
    }

    public static class VersionCheckResult {
        /**
         * Boxed; when built by callback it holds the parsed value or -1, never null.
         */
        public Long eulaVersion;
        public boolean isActivationCodeRequired;
        public String msg;
        public boolean notify;
        public String queryActivationCodeUrl;
        public boolean upgrade;
        public String url;

        public String getMsg() {
            return this.msg;
        }

        public static String setMsg(VersionCheckResult result, String msg) {
            result.msg = msg;
            return msg;
        }

        public String getUrl() {
            return this.url;
        }

        public static String setUrl(VersionCheckResult result, String url) {
            result.url = url;
            return url;
        }

        public boolean isActivateCode() {
            return this.isActivationCodeRequired;
        }

        public static boolean setActivateCode(VersionCheckResult result, boolean activateCode) {
            result.isActivationCodeRequired = activateCode;
            return activateCode;
        }

        public String getQueryActivateCodeUrl() {
            return this.queryActivationCodeUrl;
        }

        public static String setQueryActivateCodeUrl(VersionCheckResult result, String queryActivateCodeUrl) {
            result.queryActivationCodeUrl = queryActivateCodeUrl;
            return queryActivateCodeUrl;
        }

        public boolean isUpgrade() {
            return this.upgrade;
        }

        public static boolean setUpgrade(VersionCheckResult result, boolean upgrade) {
            result.upgrade = upgrade;
            return upgrade;
        }

        public boolean isNotify() {
            return this.notify;
        }

        public static boolean setNotify(VersionCheckResult result, boolean notify) {
            result.notify = notify;
            return notify;
        }

        public Long getEulaVersion() {
            return this.eulaVersion;
        }

        public static Long setEulaVersion(VersionCheckResult result, Long eulaVersion) {
            result.eulaVersion = eulaVersion;
            return eulaVersion;
        }

        @Override
        public String toString() {
            return "{upgrade=" + this.upgrade + ", notify=" + this.notify + ", activateCode=" + this.isActivationCodeRequired + ", msg='" + this.msg + '\'' + ", url='" + this.url + '\'' + ", queryActivateCodeUrl='" + this.queryActivationCodeUrl + '\'' + ", eulaVersion=" + this.eulaVersion + '}';
        }
    }

    private void setState(int state2) {
        this.state = state2;
    }

    /**
     * Stores the failure before notifying, so a listener registered later gets the same code and
     * message replayed. The reference is then cleared, so one listener is told only once.
     */
    private synchronized void setError(int errcode2, String msg) {
        setState(3);
        this.errcode = errcode2;
        this.errmsg = msg;
        VersionCheckListener client2 = getClient();
        if (client2 != null) {
            client2.onError(errcode2, msg);
            this.client.clear();
        }
    }

    /**
     * Same order as setError: cache first, then notify the listener once and clear the reference.
     */
    private synchronized void setResult(VersionCheckResult result) {
        setState(2);
        this.versionCheckResult = result;
        VersionCheckListener client2 = getClient();
        if (client2 != null) {
            client2.onResult(result);
            this.client.clear();
        }
    }

    /**
     * Returns null when no listener was registered or it has been garbage collected.
     */
    private VersionCheckListener getClient() {
        WeakReference<VersionCheckListener> clientRef = this.client;
        if (clientRef != null) {
            return clientRef.get();
        }
        return null;
    }

    private synchronized void reset() {
        setState(0);
        this.versionCheckResult = null;
        this.errcode = 0;
        this.errmsg = null;
    }

    /**
     * Enters the processing state and drops any earlier outcome, whatever the current state is.
     */
    private synchronized void tryStartVersionCheck() {
        setState(1);
        this.versionCheckResult = null;
        this.errcode = 0;
        this.errmsg = null;
    }

    /**
     * Public, so a caller can start a new request even while one is processing; registerListener
     * calls it only when idle. Handler 10 must be an AccountRequester, or the cast fails.
     */
    public void requestVersionCheck() {
        tryStartVersionCheck();
        Map<String, String> map = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(map);
        // The version code is sent as a decimal string; channel_id is added only when non-empty.
        map.put("version", AppUtils.getVersionCode(SdkRuntime.getInstance().getContext()) + "");
        String cid = AppUtils.getChannelID(SdkRuntime.getInstance().getContext());
        if (!TextUtils.isEmpty(cid)) {
            map.put("channel_id", cid);
        }
        ((AccountRequester) SdkRuntime.getInstance().getHandler(10)).requestCheck(map);
    }

    /**
     * A null listener is ignored; otherwise it replaces any earlier one before the state is
     * checked.
     */
    public synchronized void registerListener(VersionCheckListener vcl) {
        if (null != vcl) {
            this.client = new WeakReference<>(vcl);
            switch (this.state) {
                case 0:
                    requestVersionCheck();
                    break;
                case 1:
                    // The listener stays registered, so after this immediate error it also
                    // receives the eventual outcome.
                    vcl.onError(-1, "STATE_PROCESSING");
                    break;
                case 2:
                    // The reference is not cleared here, so the listener also hears the outcome of
                    // any later request.
                    vcl.onResult(this.versionCheckResult);
                    break;
                case 3:
                    LLog.re(TAG, "version check failed, errcode = " + this.errcode);
                    vcl.onError(this.errcode, this.errmsg);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        // Resets before registering callback so no outcome from before is replayed.
        reset();
        SdkRuntime.getInstance().addCallbackWithCode(this.callback, 0);
    }

    @Override
    public void onDestroy() {
        // Only unregisters callback; the cached state and listener are left as they are.
        SdkRuntime.getInstance().removeListener(this.callback);
    }
}
