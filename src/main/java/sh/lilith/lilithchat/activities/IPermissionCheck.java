/*
 * Declares the callbacks a screen implements to take part in runtime permission requests, and a
 * nested checker that runs those requests against the owner's Activity. A caller builds a
 * PermissionChecker for an owner, calls resumeListen so it receives permission and activity-result
 * messages from the shared MessageQueue, and then calls checkPermission. Results reach the owner
 * through onRequestPermissionsResult, which is usually posted to the main looper. gotoSettings
 * opens the app details screen, and the matching activity result re-reads each requested
 * permission and reports it. pauseListen detaches the checker from every message type.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageListener;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.sdk.LocalizedStrings;

/**
 * 运行时权限相关的功能
 */
public interface IPermissionCheck {

    /**
     * 获取可以依赖的Activity
     */
    Activity getOwnerActivity();

    /**
     * 准备请求权限, 展示权限说明对话框的内容
     */
    String onShowRationalDialog(int requestCode, String[] permissions);

    /**
     * 准备请求权限, 展示权限申请前全局引导说明
     */
    String onShowRationalGuide(int requestCode, String[] permissions);

    /**
     * 准备请求权限, 展示权限申请前全局引导说明
     */
    String onShowRationalTips(int requestCode, String[] permissions);

    /**
     * 请求权限结束回调
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults, boolean isAllGranted, boolean showAlertDialog);


    /**
     * Keeps the last request code and permission array, so that a later return from the settings
     * screen re-checks the same permissions. It reacts only to queue messages whose arg2 is its
     * owner's Activity.
     */
    class PermissionChecker implements MessageListener {

        /**
         * Read once, when the class is initialized, from the toggle config. Each checker copies
         * it, uses it as the default showAlert of the two-argument checkPermission, and passes it
         * as showAlertDialog with system permission results.
         */
        private static final boolean sShowAlertFirstTime =
                ConfigHolder.getInstance().getToggleConfig().isShowAlertFirstTime();

        private IPermissionCheck mOwner;
        private boolean mShowAlertFirstTime = sShowAlertFirstTime;

        // 历史请求权限参数
        private int mRequestCodeForPermissions;
        private String[] mRequestedPermissions;
        /**
         * Set true when a call found permissions with no rationale pending and scheduled the
         * dialog or the request for them. Set false when a later call finds no such permissions.
         */
        private boolean mHasShownRationale;    // 是否已经显示过基本引导

        // 到设置页面的参数
        private int mRequestCodeInSettings;

        public PermissionChecker(IPermissionCheck owner) {
            mOwner = owner;
            mHasShownRationale = false;

            // -1 makes onActivityResult ignore results until gotoSettings stores a real code.
            mRequestCodeInSettings = -1;
            mRequestedPermissions = null;
        }

        /**
         * Must be called before requesting permissions. Otherwise the permission and
         * activity-result messages never reach onReceiveMessage, and the owner gets no callback
         * for system results.
         */
        public void resumeListen() {
            MessageQueue.getInstance().addListener(Message2.MessageType.REQUEST_PERMISSION_CALLBACK, this);
            MessageQueue.getInstance().addListener(Message2.MessageType.ACTIVITY_RESULT_CALLBACK, this);
        }

        /**
         * Removes this checker from every message type at once, undoing both registrations made by
         * resumeListen.
         */
        public void pauseListen() {
            MessageQueue.getInstance().removeListenerFromAll(this);
        }

        public boolean hasShownRationale() {
            return mHasShownRationale;
        }

        public boolean checkPermission(final int requestCode, final String[] permissions) {
            return checkPermission(requestCode, permissions, mShowAlertFirstTime);
        }

        /**
         * 检查权限
         * @param requestCode 请求参数
         * @param permissions 申请的权限
         * @param showAlert 是否显示弹窗引导
         * @return true表示可以申请权限(已经申请了), false表示无法申请权限(参数错误)
         */
        public boolean checkPermission(final int requestCode, final String[] permissions,
                                       final boolean showAlert) {
            // Stored before validation, so a null or empty call still replaces the permissions
            // that onActivityResult later re-checks.
            mRequestCodeForPermissions = requestCode;
            mRequestedPermissions = permissions;

            if ((permissions == null) || (permissions.length == 0)) {
                return false;
            }

            // Android 6.0以下
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mOwner.onRequestPermissionsResult(requestCode, permissions, grantResults, true, false);
                    }
                });

                return true;
            }

            // Android 6.0以上

            // 检查是否需要请求权限
            final Activity ownerActivity = mOwner.getOwnerActivity();
            // Without an Activity, nothing is requested and false is returned, although the
            // request fields were already overwritten.
            if (ownerActivity == null) {
                return false;
            }

            // Each denied permission is sorted into one of two sets. If
            // shouldShowRequestPermissionRationale is true, it goes to needRationalPermissions;
            // otherwise it goes to needRequestedPermissions. Granted and empty entries are
            // skipped, and the sets drop duplicates. For example, {CAMERA, CAMERA, ""} with CAMERA
            // denied and no rationale pending yields needRequested = {CAMERA}.
            Set<String> needRationalPermissions = new HashSet<>();
            Set<String> needRequestedPermissions = new HashSet<>();
            for (String pem : permissions) {
                if (TextUtils.isEmpty(pem)) {
                    continue;
                }
                if (ownerActivity.checkSelfPermission(pem) == PackageManager.PERMISSION_DENIED) {
                    if (ownerActivity.shouldShowRequestPermissionRationale(pem)) {
                        needRationalPermissions.add(pem);
                    } else {
                        needRequestedPermissions.add(pem);
                    }
                }
            }

            // Permissions with no rationale pending take priority. The owner's dialog text is
            // fetched now, on the calling thread, while the dialog or the request is posted to the
            // main looper. Permissions in needRationalPermissions are not requested by this call.
            if (!needRequestedPermissions.isEmpty()) {
                // 需要请求引导

                // 显示请求权限窗口
                final String message = mOwner.onShowRationalDialog(requestCode, needRequestedPermissions.toArray(new String[0]));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // With showAlert, a non-cancelable dialog shows the owner's message. Only
                        // OK calls requestPermissions. Cancel just dismisses the dialog, so no
                        // system result and no owner callback follow.
                        if (showAlert) {
                            AlertDialog dialog = new AlertDialog.Builder(ownerActivity).setCancelable(false)
                                    .setMessage(message)
                                    .setPositiveButton(LocalizedStrings.getString("ok"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();
                                                    ownerActivity.requestPermissions(
                                                            needRequestedPermissions.toArray(new String[0]),
                                                            requestCode);
                                                }
                                            })
                                    .setNegativeButton(LocalizedStrings.getString("cancel"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } else {
                            ownerActivity.requestPermissions(needRequestedPermissions.toArray(new String[0]), requestCode);
                        }

                    }
                });
                mHasShownRationale = true;

                return true;
            }

            // Reached only when no denied permission lacked a pending rationale.
            mHasShownRationale = false;

            // Permissions with a pending rationale are requested at once, on the calling thread
            // and without a dialog. If nothing is denied, every entry of the original array, empty
            // strings included, is reported granted.
            if (!needRationalPermissions.isEmpty()) {
                ownerActivity.requestPermissions(needRationalPermissions.toArray(new String[0]), requestCode);
            } else {
                final int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mOwner.onRequestPermissionsResult(requestCode, permissions, grantResults, true, false);
                    }
                });
            }

            return true;
        }

        /**
         * Storing the code lets onActivityResult react only to the return from this settings
         * screen. The owner must have an Activity when this is called.
         */
        public void gotoSettings(int requestCode) {
            mRequestCodeInSettings = requestCode;

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mOwner.getOwnerActivity().getPackageName(), null);
            intent.setData(uri);
            mOwner.getOwnerActivity().startActivityForResult(intent, requestCode);
        }

        /**
         * Runs on the main looper, posted from onReceiveMessage. It re-queries each permission
         * from the last checkPermission call and reports the actual grant values, always with
         * isAllGranted false and showAlertDialog false.
         */
        private void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != mRequestCodeInSettings) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            Activity ownerActivity = mOwner.getOwnerActivity();
            if ((mRequestedPermissions != null) && (mRequestedPermissions.length > 0)) {
                final int[] grantResults = new int[mRequestedPermissions.length];
                for (int i = 0; i < mRequestedPermissions.length; i++) {
                    grantResults[i] = ownerActivity.checkSelfPermission(mRequestedPermissions[i]);
                }
                mOwner.onRequestPermissionsResult(mRequestCodeForPermissions, mRequestedPermissions, grantResults, false, false);
            }
        }

        @Override
        public void onReceiveMessage(Message2 message) {
            // Every listener on the shared queue receives the message, and arg2 holds the Activity
            // it came from. The reference comparison makes checkers belonging to other screens
            // ignore it.
            if (message.arg2 == mOwner.getOwnerActivity()) {
                if (message.type == Message2.MessageType.REQUEST_PERMISSION_CALLBACK) {
                    // obj is expected to be an Object[] of {requestCode, permissions,
                    // grantResults}. These casts throw if the message was built with any other
                    // layout.
                    Object[] content = (Object[])message.obj;
                    final int requestCode = (int)content[0];
                    final String[] permissions = (String[])content[1];
                    final int[] grantResults = (int[])content[2];
                    // The loop stops at the first permission whose rationale check is false,
                    // leaving the flag true. The flag ends false only when every permission still
                    // has a rationale pending. Examples: {A: true, B: false} gives true, {A: true}
                    // gives false, and an empty array or an API below 23 gives true. The
                    // grantResults values are not consulted.
                    boolean tempIsAllPermissionsGranted = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Activity ownerActivity = mOwner.getOwnerActivity();
                        for (String permission : permissions) {
                            boolean shouldShow = ownerActivity.shouldShowRequestPermissionRationale(permission);
                            if (!shouldShow) {
                                tempIsAllPermissionsGranted = true;
                                break;
                            }
                            tempIsAllPermissionsGranted = false;
                        }
                    }
                    final boolean isAllPermissionsGranted = tempIsAllPermissionsGranted;
                    // The owner is called on the main looper, with this checker's
                    // mShowAlertFirstTime as showAlertDialog.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mOwner.onRequestPermissionsResult(requestCode, permissions, grantResults, isAllPermissionsGranted, mShowAlertFirstTime);
                        }
                    });
                } else if (message.type == Message2.MessageType.ACTIVITY_RESULT_CALLBACK) {
                    // obj here is {requestCode, resultCode, Intent}, packed in that order.
                    Object[] content = (Object[]) message.obj;
                    final int requestCode = (int) content[0];
                    final int resultCode = (int) content[1];
                    final Intent data = (Intent) content[2];

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            }
        }
    }
}
