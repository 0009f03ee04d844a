/*
 * Routes each SDK entry point to a screen by starting an activity from the caller's activity.
 * Account switching, binding and the plain account screen go to UILessLoginActivity, while login
 * and the code test go to UILessAutoLoginActivity. Intent extras tell the target screen what to
 * do: ACTION_TYPE carries 3 for switching and 2 for binding, and loginInterface carries the
 * caller's value, or 2 for the code test. Most launchers return silently when the activity, or the
 * login type where one is taken, is null. clearState installs a fresh UILessJniBridge as the JNI
 * bridge instance.
 */
package com.galnotra.sdk.special.uiless;

import android.app.Activity;
import android.content.Intent;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.jni.UILessJniBridge;

public class LilithUILess extends LilithSDK {

    public static final String TAG = "LilithUILess";

    @Override
    public void clearState() {
        JniBridge.setInstance(new UILessJniBridge());
    }

    @Override
    public void startSwitchAccount(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UILessLoginActivity.class);
        intent.putExtra("ACTION_TYPE", 3);
        activity.startActivity(intent);
    }

    @Override
    public void startLogin(Activity activity, int loginInterface) {
        if(activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UILessAutoLoginActivity.class);
        intent.putExtra("loginInterface", loginInterface);
        activity.startActivity(intent);
    }

    @Override
    public void startLogin(Activity activity) {
        if(activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UILessAutoLoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Starts UILessLoginActivity with no ACTION_TYPE extra, unlike the switch and bind entry
     * points that set 3 or 2.
     */
    public void switchOrLinkAccount(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UILessLoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void startBindAccount(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UILessLoginActivity.class);
        intent.putExtra("ACTION_TYPE", 2);
        activity.startActivity(intent);
    }

    /**
     * Sets the same loginInterface key that startLogin(Activity, int) uses, fixed at 2, and adds
     * the message under its own key.
     */
    @Override
    public void startCodeTest(Activity activity, String message){
        Intent intent = new Intent(activity, UILessAutoLoginActivity.class);
        intent.putExtra("loginInterface", 2);
        intent.putExtra("message", message);
        activity.startActivity(intent);
    }

    /**
     * The login type is only checked for null and is not passed on, so this starts the same screen
     * with the same ACTION_TYPE 2 as startBindAccount.
     */
    @Override
    public void bindLogin(Activity activity, LoginType loginType){
        if (activity == null || loginType == null) {
            return;
        }
        Intent intent = new Intent(activity, UILessLoginActivity.class);
        intent.putExtra("ACTION_TYPE", 2);
        activity.startActivity(intent);
    }

    /**
     * As with bindLogin, the login type only gates the call; the intent matches
     * startSwitchAccount(Activity), with ACTION_TYPE 3.
     */
    @Override
    public void startSwitchAccount(Activity activity, LoginType loginType){
        if (activity == null || loginType == null) {
            return;
        }
        Intent intent = new Intent(activity, UILessLoginActivity.class);
        intent.putExtra("ACTION_TYPE", 3);
        activity.startActivity(intent);
    }
}
