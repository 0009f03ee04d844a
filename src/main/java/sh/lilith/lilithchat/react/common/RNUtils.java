/*
 * Exposes native helpers to the React Native JavaScript side as one bridge module. Most methods
 * only forward: UI commands go to the ReactViewManager singleton, close and save requests are
 * posted to MessageQueue, and user actions are reported to the host through NativeNotifier. Query
 * methods answer through a Promise, while the rest return nothing to JavaScript. The module keeps
 * no state of its own beyond the React context; preferences, caches and settings live in the
 * helpers it calls. Toasts and Glide memory clearing are posted to the main thread, and slow cache
 * work runs on ThreadHelper's executor.
 */
package sh.lilith.lilithchat.react.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.View;

import com.bumptech.glide.Glide;
import com.facebook.cache.disk.FileCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;

import sh.lilith.lilithchat.common.db.ShareMessageStore;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.util.DiagnoseManager;
import sh.lilith.lilithchat.common.util.SdkPrefs;
import sh.lilith.lilithchat.common.util.ToastHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.ClipboardUtils;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.PinyinUtils;
import sh.lilith.lilithchat.lib.util.TextUtils2;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.ConversationSync;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class RNUtils extends ReactContextBaseJavaModule {

    public RNUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void isRootViewVisible(Promise promise) {
        View reactRootView = ReactViewManager.getInstance().getReactRootView();
        // Resolves false both when no root view exists yet and when it exists but is hidden or
        // gone.
        promise.resolve(reactRootView != null && reactRootView.getVisibility() == View.VISIBLE);
    }

    @ReactMethod
    public void getTimeAgo(double time, Promise promise) {
        // JavaScript numbers reach the bridge as doubles; the cast drops any fraction, so
        // 1700000000123.7 becomes 1700000000123.
        promise.resolve(TimeAgoUtils.getTimeAgo((long)time));
    }

    @ReactMethod
    public void pinyin(String name, Promise promise) {
        promise.resolve(PinyinUtils.toPinyin(name));
    }

    @ReactMethod
    public void closeUI() {
        MessageQueue.getInstance().post(Message2.MessageType.RN_CALL_CLOSE_UI);
    }

    @ReactMethod
    public void setTouchableArea(final float x, final float y, final float width, final float height) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        // Each edge is converted from dp to pixels separately, with right as x + width and bottom
        // as y + height; for x=10, y=20, width=100, height=50 the dp rectangle is (10, 20, 110,
        // 70) before scaling.
        RectF rectF = new RectF(DensityUtils.dpToPx(reactContext, x), DensityUtils.dpToPx(reactContext, y),
                DensityUtils.dpToPx(reactContext, x + width), DensityUtils.dpToPx(reactContext, y + height));
        ReactViewManager.getInstance().setTouchableArea(rectF);
    }

    @ReactMethod
    public void switchToPortrait() {
        ReactViewManager.getInstance().switchToPortrait();
    }

    @ReactMethod
    public void restoreOrientation() {
        ReactViewManager.getInstance().restoreOrientation();
    }

    @ReactMethod
    public void copyToClipboard(String text) {
        ClipboardUtils.copy(TextUtils2.toClipboardText(text));
    }

    @ReactMethod
    public void toast(final String message) {
        // Bridge calls arrive off the main thread, so the toast is handed to the main thread
        // rather than shown here.
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(message);
            }
        });
    }

    @ReactMethod
    public void notifyUserAvatarClicked(double userId) {
        // Passes null as the game extra so this and the WithGameExtra variant share one notifier
        // entry point.
        NativeNotifier.notifyUserAvatarClicked((long)userId, null);
    }

    @ReactMethod
    public void notifyUserAvatarClickedWithGameExtra(double userId, String gameExtra) {
        NativeNotifier.notifyUserAvatarClicked((long)userId, gameExtra);
    }

    @ReactMethod
    public void notifyAllianceClicked(double allianceId) {
        NativeNotifier.notifyAllianceClicked((long)allianceId);
    }

    @ReactMethod
    public void invokeDefaultBackEvent() {
        ReactViewManager.getInstance().invokeDefaultBackEvent();
    }

    @ReactMethod
    public void saveImage(String url) {
        MessageQueue.getInstance().post(Message2.MessageType.RN_WRITE_STORAGE, url);
    }

    @ReactMethod
    public void loadChatMessage(double chatId) {
        ConversationSync.loadChatMessage((long)chatId);
    }

    @ReactMethod
    public void hideSystemUI() {
        ReactViewManager.getInstance().hideSystemUI();
    }

    @ReactMethod
    public void loadImConnectionHistory(Promise promise) {
        JSONArray array = ReactViewManager.getInstance().getImConnectionHistory();
        try {
            promise.resolve(ReactJsonConverter.toWritableArray(array));
        } catch (JSONException e) {
            // A conversion failure answers null instead of rejecting, so callers must treat null
            // as no history.
            promise.resolve(null);
        }
    }

    private static final String USER_BIND_INFO = "com.galnotra.lilithsdk.user_bind_info";

    @ReactMethod
    public void loadUserAccountInfo(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        if (context == null) return;

        SharedPreferences userBindPrefs = SdkPrefs.getUserBindPrefs(context);
        // Missing keys fall back to these defaults, so a user with no stored bind info reads as a
        // guest that is not identified, not bound to a mobile number and not domestic.
        boolean isGuest = userBindPrefs.getBoolean("isGuest", true);
        boolean hasIdentified = userBindPrefs.getBoolean("isIdentified", false);
        boolean isBindMobile = userBindPrefs.getBoolean("isBindMobile", false);
        boolean isDomestic = userBindPrefs.getBoolean("isDomestic", false);

        WritableMap map = ReactMapFactory.createMap();
        if (map == null) return;

        map.putBoolean("isGuest", isGuest);
        map.putBoolean("isIdentified", hasIdentified);
        map.putBoolean("isBindMobile", isBindMobile);
        map.putBoolean("isDomestic", isDomestic);
        promise.resolve(map);
    }

    @ReactMethod
    public void startBind() {
        ReactApplicationContext context = getReactApplicationContext();
        if (context == null) return;

        // The action is prefixed with the host package name, so only receivers registered for this
        // app's own action string get the broadcast.
        String action = context.getPackageName() + ".lilith.outside";
        Intent intent = new Intent(action);
        intent.putExtra("type", 1000);
        context.sendBroadcast(intent);
    }

    @ReactMethod
    public void notifySendGiftClicked() {
        NativeNotifier.notifySendGiftClicked();
    }

    @ReactMethod
    public void notifyGiftCollectClicked() {
        NativeNotifier.notifyGiftCollectClicked();
    }

    @ReactMethod
    public void notifySendGiftClickedInChannel(double channelId, int channelType) {
        NativeNotifier.notifySendGiftClickedInChannel((long)channelId, channelType);
    }

    @ReactMethod
    public void notifyGiftCollectClickedInChannel(double channelId, int channelType) {
        NativeNotifier.notifyGiftCollectClickedInChannel((long)channelId, channelType);
    }

    @ReactMethod
    public void getUnreadGiftCount(Promise promise) {
        // Unsent share messages are only counted when the custom server flag is set; otherwise the
        // count is always 0. The configured retry count is passed through to the store query.
        if (SdkSettings.getInstance().customServer) {
            promise.resolve(ShareMessageStore.countUnsentShareMessages(SdkSettings.getInstance().retryCount));
        } else {
            promise.resolve(0);
        }
    }

    @ReactMethod
    public void getUnreadGiftCountInChannel(double channelId, int channelType, Promise promise) {
        if (SdkSettings.getInstance().customServer) {
            promise.resolve(ShareMessageStore.countUnsentShareMessagesByChannel(SdkSettings.getInstance().retryCount, (long) channelId, channelType));
        } else {
            promise.resolve(0);
        }
    }

    @ReactMethod
    public void notifyForPlaySoundEffect(String effect) {
        NativeNotifier.notifyPlaySoundEffect(effect);
    }

    @ReactMethod
    public void startDiagnose() {
        // The instance is checked before use, so calling these before the diagnose manager exists
        // does nothing.
        if (DiagnoseManager.getInstance() != null) {
            DiagnoseManager.getInstance().start();
        }
    }

    @ReactMethod
    public void stopDiagnose() {
        if (DiagnoseManager.getInstance() != null) {
            DiagnoseManager.getInstance().stop();
        }
    }

    @ReactMethod
    public void clearImageCache(final Promise promise) {
        //对于glide而言 clearMemory必须在主线程上运行
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                Glide.get(getReactApplicationContext()).clearMemory();
            }
        });
        // Disk and Fresco clearing run off the main thread, and the promise resolves once they
        // finish; it does not wait for the memory clear posted above.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                Glide.get(getReactApplicationContext()).clearDiskCache();
                Fresco.getImagePipeline().clearCaches();
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void getAppConfig(Promise promise) {
        Context context = LilithChatInternal.getAppContext();
        if (context != null) {
            // Text size defaults to 1 when never set; null is resolved only when no app context is
            // available.
            int textSize = SdkPrefs.getPrefs(context).getInt("llc_text_size", 1);
            promise.resolve(textSize);
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void setAppConfig(final int textSize, final Promise promise) {
        Context context = LilithChatInternal.getAppContext();
        if (context != null) {
            // apply() writes asynchronously, and the promise resolves whether or not a context was
            // found, so success does not prove the value was stored.
            SdkPrefs.getPrefs(context).edit().putInt("llc_text_size", textSize).apply();
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void getCachedImageSize(final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                long size = 0;
                if (Fresco.hasBeenInitialized()) {
                    FileCache cache = Fresco.getImagePipelineFactory().getMainFileCache();
                    // The cache is trimmed to its minimum before measuring, so the reported size
                    // is after that trim; it stays 0 if Fresco was never initialized, and is sent
                    // as a double because bridge numbers are doubles.
                    cache.trimToMinimum();
                    size = cache.getSize();
                }
                promise.resolve((double) size);
            }
        });
    }

    @ReactMethod
    public void notifyForInviteFriend(double chatId) {
        NativeNotifier.notifyInviteFriend((long)chatId, null);
    }

    @ReactMethod
    public void notifyForInviteFriendWithGameExtra(double chatId, String gameExtra) {
        NativeNotifier.notifyInviteFriend((long)chatId, gameExtra);
    }

    @ReactMethod
    public void switchDebugMode(boolean isOn) {
        // The flag is static, so it switches debug logging for every Logger user, not just this
        // module.
        Logger.debug = isOn;
    }

    @Override
    public String getName() {
        // JavaScript reaches these methods under this module name.
        return "LLCUtils";
    }
}
