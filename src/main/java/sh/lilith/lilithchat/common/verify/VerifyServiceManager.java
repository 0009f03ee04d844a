/*
 * Coordinates a captcha flow between server responses, the React Native layer and an outside
 * verification component reached through broadcasts. A trigger response is parsed and stored, RN
 * listeners are told to show the captcha entry, and the captcha starts at once if the info asks
 * for it and the root view is visible. Starting sends a broadcast intent with the provider and
 * context and notifies the chat broker. The returned result intent is forwarded to the broker as a
 * CaptchaResult. A successful submit or a dispose tells RN to hide the entry and clears the stored
 * state. captchaInfo and triggerType are static and shared by every caller.
 */
package sh.lilith.lilithchat.common.verify;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.pojo.CaptchaInfo;
import sh.lilith.lilithchat.pojo.CaptchaResult;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class VerifyServiceManager {

    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile VerifyServiceManager instance = null;

    private static CaptchaInfo captchaInfo = null;
    /**
     * Sent to RN with every status broadcast; it is 0 after reset and for automatic triggers.
     */
    private static int triggerType = 0;

    private VerifyServiceManager() {
    }

    public static VerifyServiceManager getInstance() {
        if (instance == null) {
            synchronized (VerifyServiceManager.class) {
                if (instance == null) {
                    instance = new VerifyServiceManager();
                }
            }
        }
        return instance;
    }

    public void handleTriggerResponse(JSONObject o) {
        if (o == null) {
            return;
        }

        final CaptchaInfo captchaInfo = parseCaptchaInfo(o);
        // Stored even when parsing yields null, replacing any earlier info.
        setCaptchaInfo(captchaInfo);

        // 通知RN的监听者，显示验证码入口
        broadcastStatus(true);

        // 是否需要立即触发验证码
        if (captchaInfo != null) {
            if (captchaInfo.shouldTriggerNow()) {
                Logger.log("captcha shouldTriggerNow = true");
                // 触发验证码窗口
                ReactViewManager rvm = ReactViewManager.getInstance();
                // When the view is hidden nothing is triggered, but the info stays stored, so
                // startVerify can trigger later.
                if (rvm.isRootViewVisible()) {
                    triggerType = 0;
                    triggerCaptcha(triggerType);
                }
            }
        }
    }

    public void forwardToBroker(int code, String extraInfo) {
        ChatMessageBroker.getInstance().sendCaptchaMessage(code, extraInfo);
    }

    public void handleCaptchaIntent(Intent intent) {
        final String flag = intent.getStringExtra("flag");
        // Ignores intents without the flag that sendCaptchaBroadcast sets, so the two string
        // values must match.
        if (!"flag_captcha_for_im_sdk".equals(flag)) {
            return;
        }

        final boolean success = intent.getBooleanExtra("success", false);
        // A missing token becomes an empty string; the log records only whether a token arrived,
        // never its value.
        final String token = (intent.hasExtra("token")) ? intent.getStringExtra("token") : "";
        Logger.log("#Captcha token received = " + !TextUtils.isEmpty(token) + ", success = " + success);
        forwardResult(new CaptchaResult(success, token));
    }

    public void handleIntent(Intent intent) {
        handleCaptchaIntent(intent);
    }

    public void startVerify(int state) {
        triggerCaptcha(state);
    }

    public CaptchaInfo getCurrentVerify() {
        return getCaptchaInfo();
    }

    public void forwardResult(CaptchaResult result) {
        ChatMessageBroker.getInstance().sendCaptchaResult(result);
    }

    public void handleSubmitResponse(final JSONObject o) {
        if (o == null) {
            return;
        }
        try {
            // A missing "success" reads as false, which leaves the stored info in place for
            // another attempt.
            boolean success = o.optBoolean("success");
            Logger.log("captcha, onSubmitResp, success = %b", success);
            if (success) {
                broadcastStatus(false);
                reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleDispose(JSONObject o) {
        if (o == null) {
            return;
        }
        // Unlike submit, dispose clears state whatever the payload says; "extra" is only logged.
        broadcastStatus(false);
        reset();
        try {
            String extra = o.optString("extra");
            Logger.log("captcha, onDispose, extra = %s", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void triggerCaptcha(int state) {
        triggerType = state;
        // With no stored info the broadcast is skipped inside sendCaptchaBroadcast, but the broker
        // is still sent code 0.
        sendCaptchaBroadcast(getCaptchaInfo());
        forwardToBroker(0, "");
    }

    private void broadcastStatus(boolean shouldTriggerCaptcha) {
        WritableMap map = ReactMapFactory.createMap();
        // If no map can be created, nothing is posted and RN is not told.
        if (map != null) {
            map.putBoolean("shouldTriggerCaptcha", shouldTriggerCaptcha);
            map.putInt("triggerTargetType", triggerType);
            MessageQueue.getInstance().post(Message2.MessageType.RECEIVED_CAPTCHA_STATUS, map);
        }
    }

    private CaptchaInfo parseCaptchaInfo(final JSONObject o) {
        try {
            CaptchaInfo captchaInfo = new CaptchaInfo();
            captchaInfo.setTriggerType(o.optInt("trigger_type"));
            captchaInfo.setProviderType(o.optString("provider_type"));
            captchaInfo.setExt(o.optString("ext"));
            return captchaInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendCaptchaBroadcast(CaptchaInfo info) {
        Context ctx = LilithChatInternal.getAppContext();
        if (ctx != null && info != null) {
            // An empty ext is replaced by a fixed default context string.
            String context = TextUtils.isEmpty(info.getExt()) ? "default_ext_for_im_sdk" : info.getExt();
            // The action is the app's package name followed by ".lilith.outside", e.g. package a.b
            // gives "a.b.lilith.outside".
            String action = String.format("%s%s", ctx.getPackageName(), ".lilith.outside");
            Intent intent = new Intent(action);
            intent.putExtra("type", 1004);
            intent.putExtra("verify_service_type", info.getProviderType());
            intent.putExtra("context", context);
            intent.putExtra("flag", "flag_captcha_for_im_sdk");
            intent.putExtra("notify_url", "");
            ctx.sendBroadcast(intent);
        }
    }

    public CaptchaInfo getCaptchaInfo() {
        return captchaInfo;
    }

    private void setCaptchaInfo(CaptchaInfo c) {
        captchaInfo = c;
    }

    public void reset() {
        // Both callers run broadcastStatus before reset, so the hide message still carries the
        // previous triggerType.
        triggerType = 0;
        setCaptchaInfo(null);
    }
}
