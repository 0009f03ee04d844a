/*
 * Singleton that starts verification screens and routes their results back to listeners.
 * startVerifyWithExtras sends type "qq" to VerifyServiceActivity and face-style types to a face
 * screen loaded by name, while startFaceVerify and startVerifyOutside open a pre-verification face
 * screen. The host activity must forward onActivityResult; it reads verify_state, server_type and,
 * for qq, a ticket and randstr, then calls the listener stored by the latest start call. Only one
 * listener of each kind is kept, so each start replaces the previous one.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galnotra.sdk.base.activity.VerifyServiceActivity;

public class VerifyManager {
    public static final int RETRY_LIMIT = 100;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_CODE = 5050;

    public interface VerifyResultListener {
        void onVerifyResult(String serviceType, String ticket, String randstr);

        void onVerifyError(int result);
    }

    /**
     * Gets success only for server_type qq, with ticket and randstr, and failure for any non-empty
     * server_type.
     */
    public interface VerifyListener {
        void onVerifySucceeded(String serviceType, String ticket, String randstr);

        void onVerifyFailed(String serviceType);
    }

    /**
     * Notified only when the returned server_type is face.
     */
    public interface FaceVerifyListener {
        void onFaceSucceeded();

        void onFaceFailed();
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile VerifyManager instance;
    public VerifyListener verifyListener;
    public FaceVerifyListener faceVerifyListener;

    /**
     * Guards only the face paths (startFaceVerify, startVerifyOutside); cleared in
     * onActivityResult when the screen returns.
     */
    public volatile boolean inProgress = false;

    public static VerifyManager getInstance() {
        if (instance == null) {
            synchronized (VerifyManager.class) {
                if (instance == null) {

                    instance = new VerifyManager();
                }
            }
        }
        return instance;
    }


    private void setFaceVerifyClass(Activity activity, Intent intent) {
        try {
            // Loaded by name so the face module can be absent; if it is, the intent keeps its old
            // target and the screen is started only if it has one.
            Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.faceid.VerifyFaceServiceActivity");
            intent.setClass(activity, clazz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing class leaves the intent's previous target and resets the flag, so later face
     * starts are not blocked.
     */
    private void setPreVerifyFaceClass(Context context, Intent intent) {
        try {
            Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.faceid.pre.PreVerifyFaceActivity");
            intent.setClass(context, clazz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            inProgress = false;
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Either the request code or result code 10001 is enough to treat this as a verification
        // return.
        if (REQUEST_CODE == requestCode || resultCode == 10001) {
            // The face screen has returned, so a new verification may start.
            inProgress = false;
            if (null != data) {
                // An absent verify_state counts as failure.
                boolean success = false;
                if (data.hasExtra("verify_state")) {
                    success = data.getBooleanExtra("verify_state", false);
                }
                String authIds = "";
                String ticket = "";
                String randstr = "";
                if (data.hasExtra("server_type")) {
                    authIds = data.getStringExtra("server_type");
                }
                // An empty or absent server_type ends handling without calling any listener.
                if (!TextUtils.isEmpty(authIds)) {
                    if (success) {
                        // A qq success needs a verifyListener and a face success a
                        // faceVerifyListener; a success of any other type notifies nobody.
                        if (verifyListener != null && "qq".equals(authIds)) {
                            ticket = data.getStringExtra("ticket");
                            randstr = data.getStringExtra("randstr");
                            verifyListener.onVerifySucceeded("qq", ticket, randstr);
                        }
                        if (faceVerifyListener != null && "face".equals(authIds)) {
                            faceVerifyListener.onFaceSucceeded();
                        }
                    } else {
                        // On failure verifyListener hears about any server_type, face included,
                        // and faceVerifyListener too when it is face.
                        if (verifyListener != null && !TextUtils.isEmpty(authIds)) {
                            verifyListener.onVerifyFailed(authIds);
                        }
                        if (faceVerifyListener != null && "face".equals(authIds)) {
                            faceVerifyListener.onFaceFailed();
                        }
                    }

                }

            }
        }
    }

    public void startFaceVerify(Activity activity, Intent intent, FaceVerifyListener faceVerifyListener) {
        // A call while a face screen is open is ignored, and its listener is not stored.
        if (inProgress) {
            return;
        }
        this.faceVerifyListener = faceVerifyListener;
        inProgress = true;
        setPreVerifyFaceClass(activity, intent);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Passes an empty type with setClass true, so the face screen class is used and no type,
     * context, notifyUrl or flag extras are set.
     */
    public void startVerify(Activity activity, Intent intent, VerifyListener verifyListener1) {

        startVerifyWithExtras(activity, intent, true, "", "", "", "", false, verifyListener1);
    }

    /**
     * type must not be null, as it is compared with equals; empty strings skip their extras. qq
     * always targets VerifyServiceActivity; match, live, mix or setClass true target the face
     * screen; any other type returns without starting anything, though the listener has already
     * been replaced.
     */
    public void startVerifyWithExtras(Activity activity, Intent intent, boolean setClass,
                                      String type, String context, String notifyUrl, String flag, boolean outside,
                                      VerifyListener verifyListener) {

        this.verifyListener = verifyListener;
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra("serviceType", type);
        }
        if (!TextUtils.isEmpty(notifyUrl)) {
            intent.putExtra("notifyUrl", notifyUrl);
        }
        if (!TextUtils.isEmpty(context)) {
            intent.putExtra("context", context);
        }
        if (!TextUtils.isEmpty(flag)) {
            intent.putExtra("flag", flag);
        }
        intent.putExtra("outside", outside);

        if (type.equals("qq")) {
            intent.setClass(activity, VerifyServiceActivity.class);
        } else if (type.equals("match") || type.equals("live") || type.equals("mix") || setClass) {
            setFaceVerifyClass(activity, intent);
            // A null component means the face class could not be loaded and the intent had no
            // target, so nothing is started.
            if (intent.getComponent() == null) {
                return;
            }
        } else {
            return;
        }

        activity.startActivityForResult(intent, REQUEST_CODE);

    }

    /**
     * setClass is false here, so only qq, match, live and mix start a screen.
     */
    public void startVerifyByType(Activity activity, String type, String context, String notifyUrl, VerifyListener verifyListener) {
        startVerifyWithExtras(activity, new Intent(), false, type, context, notifyUrl, "", false, verifyListener);
    }

    public void startVerifyByTypeWithFlag(Activity activity, String type, String context, String notifyUrl, String flag, boolean outside, VerifyListener verifyListener) {
        startVerifyWithExtras(activity, new Intent(), false, type, context, notifyUrl, flag, outside, verifyListener);
    }

    /**
     * Uses startActivity with FLAG_ACTIVITY_NEW_TASK so a non-Activity context can launch the
     * screen; no listener is registered here.
     */
    public void startVerifyOutside(Context context, Intent intent) {
        if (inProgress) {
            return;
        }
        inProgress = true;
        setPreVerifyFaceClass(context, intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

}
