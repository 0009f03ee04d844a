/*
 * Serves as the static entry point a host app uses to embed the forum. Loading the class first
 * tries to load the native library and records the outcome on NativeLoader. init stores the host
 * activity in ActivityTracker and registers a broadcast receiver. login then fills UserSession,
 * applies the chosen locale, resets the tracker, writes a version value to shared preferences and
 * broadcasts a login action. show, showPage and hide open or finish forum activities through the
 * same tracker, and the callback and orientation listener are kept on it as well.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sh.lilith.lilithforum.common.ActivityTracker;
import sh.lilith.lilithforum.common.ActivityTrackerReceiver;
import sh.lilith.lilithforum.common.LocaleHelper;
import sh.lilith.lilithforum.common.NativeLoader;
import sh.lilith.lilithforum.common.UserSession;
import sh.lilith.lilithforum.jni.JniBridge;

public class LilithForum {

    static {
        // Only UnsatisfiedLinkError is caught, so a missing library leaves the class usable with
        // loaded set to false. The flag becomes true only when both loadLibrary and initJNI return
        // normally.
        try {
            System.loadLibrary("lilithforum");
            JniBridge.initJNI();
            NativeLoader.getInstance().loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("LilithForum", "Failed to load lilithforum.so " + e);
            NativeLoader.getInstance().loaded = false;
        }
    }

    public static void init(Activity activity) {

        // The activity is held weakly, so the tracker does not keep a finished host activity
        // alive; current below is read back through the tracker.
        ActivityTracker.getInstance().activityRef = new WeakReference<>(activity);
        ActivityTracker tracker = ActivityTracker.getInstance();
        Activity current = tracker.getActivity();
        // The receiver field doubles as a guard: a second init call finds it set and registers
        // nothing. If the tracker returns no activity, nothing is registered at all.
        if (current != null && tracker.receiver == null) {
            tracker.receiver = new ActivityTrackerReceiver(tracker);
            // The action is the package name plus a fixed suffix, so package a.b gives
            // a.b.lilithforum.action.
            IntentFilter filter = new IntentFilter(current.getPackageName() + ".lilithforum.action");
            // From Android 14 (target 34) a receiver for app broadcasts must say whether other
            // apps may reach it; the action is sent from this app only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                current.registerReceiver(tracker.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                current.registerReceiver(tracker.receiver, filter);
            }
        }
    }

    /**
     * 登录
     *
     * @param userId    用户ID
     * @param token     用户token
     * @param nickname  用户昵称
     * @param channel   渠道标识
     * @param timestamp 时间戳
     * @param language 论坛语言，格式为 语言 或 语言_地区
     */
    public static void login(String userId, String token, String nickname,
                             String channel, long timestamp, String language) {
        // All six values are stored before any check, so they reach the session even when no
        // activity is tracked and the locale step is skipped.
        UserSession.getInstance().userId = userId;
        UserSession.getInstance().token = token;
        UserSession.getInstance().nickname = nickname;
        UserSession.getInstance().channel = channel;
        UserSession.getInstance().timestamp = timestamp;
        UserSession.getInstance().language = language;
        Activity activity = ActivityTracker.getInstance().getActivity();
        if (activity != null) {
            UserSession session = UserSession.getInstance();
            if (session.language != null && !session.language.isEmpty()) {
                // Splitting on underscore turns zh_CN into [zh, CN], which calls
                // applyLocale(activity, zh, CN), while en gives [en] and an empty country. Parts
                // after the second are ignored. A lone underscore splits to an empty array, so
                // neither branch runs. Locale lowercases the language and uppercases the country,
                // so EN_us reaches applyLocale as en and US.
                String[] parts = session.language.split("_");
                Locale locale;
                if (parts.length >= 2) {
                    locale = new Locale(parts[0], parts[1]);
                    LocaleHelper.applyLocale(activity, locale.getLanguage(), locale.getCountry());
                } else if (parts.length == 1) {
                    locale = new Locale(parts[0]);
                    LocaleHelper.applyLocale(activity, locale.getLanguage(), locale.getCountry());
                }
            }
        }
        // These steps run after the session fields are set, so the session already holds the new
        // user when the login broadcast goes out.
        ActivityTracker.getInstance().reset();

        saveSharedPreference();

        sendBroadcast();
    }

    /** 显示Forum主页 */
    public static void show() {

        // Passing null to open asks for the home page; showPage never passes null.
        ActivityTracker.getInstance().open(null);
    }

    /** 显示Forum的指定页面 */
    public static void showPage(String action) {

        // Null or empty actions are dropped here rather than falling back to the home page.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        ActivityTracker.getInstance().open(action);
    }

    /** 关闭Forum */
    public static void hide() {

        // Iterating over a copy lets the tracker's list change while activities finish without
        // breaking the loop. Cleared weak references and activities already finishing are skipped.
        List<WeakReference<Activity>> activities =
                new ArrayList<>(ActivityTracker.getInstance().activities);
        for (WeakReference<Activity> activityRef : activities) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    /** 设置接口回调 */
    public static void setCallback(Callback cb) {

        // Only one callback is held; a later call replaces the earlier one.
        ActivityTracker.getInstance().callback = cb;
    }

    private static void saveSharedPreference() {

        // The context comes from the tracker rather than a parameter, so login depends on the
        // tracker having one. The preferences file is named after the package plus .lilithforum
        // and is private to the app.
        Context context = ActivityTracker.getInstance().getContext();
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".lilithforum",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The same fixed number is written on every login. apply saves asynchronously, so this
        // returns before the value reaches disk.
        editor.putInt("version", 2000019);
        editor.apply();
    }

    private static void sendBroadcast() {

        Context context = ActivityTracker.getInstance().getContext();
        // This uses the same package-prefix scheme as the receiver filter in init, but the suffix
        // differs, so that receiver does not match this intent.
        String action = context.getPackageName() + ".lilithforum.login";
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 4;
    public static final int ORIENTATION_LANDSCAPE = 5;
    public static final int ORIENTATION_ALL = 6;

    /**
     * 设置屏幕转向请求监听器，监听器返回true时，论坛忽略该转向请求，反之则正常执行。
     */
    public static void setOrientationRequestListener(OrientationRequestListener listener) {

        // Only one listener is kept; setting another replaces it.
        ActivityTracker.getInstance().orientationRequestListener = listener;
    }

    /**
     * 屏幕转向请求监听器接口
     */
    public interface OrientationRequestListener {
        /**
         * 如果onInterceptOrientationRequest函数返回true，则论坛不会执行转向操作，
         * 反之，则论坛会执行转向操作。
         *
         * @param orientation 要变更的屏幕转向
         *
         * @return true，拦截转屏操作，false，执行转屏操作
         */
        boolean onInterceptOrientationRequest(int orientation);
    }
}
