/*
 * Sorts the requested permissions by their current state, then either reports them granted at
 * once, asks the system for the denied ones, or first shows an explanatory dialog whose text the
 * owner supplies. Results reach the owner through onRequestPermissionsResult, posted to the main
 * looper on every path except the dialog's Cancel button, which answers from its click handler.
 * System answers arrive as PermissionEvent messages in onMessage, which also re-checks the states
 * after an activity result. That re-check reads the requestCode and permissions stored by the last
 * requestPermissions call, so each new request replaces what it checks.
 */
package sh.lilith.lilithforum.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithforum.R;
import sh.lilith.lilithforum.common.msgqueue.MsgHandler;
import sh.lilith.lilithforum.common.msgqueue.PermissionEvent;

/**
 * 可请求权限的类
 */

public interface PermissionRequester {

    /**
     * Serves one owner and handles only PermissionEvent messages whose owner is that owner's
     * activity.
     */
    final class PermissionHelper implements MsgHandler {
        public PermissionRequester owner;   // 请求者
        private boolean pending;            // 是否有权限走了说明流程
        public int lastRequestCode;         // 与onActivityResult的requestCode比对，匹配时重新检查权限
        /**
         * Stored before the argument checks in requestPermissions, so even a null or empty call
         * overwrites them.
         */
        int requestCode;
        String[] permissions;

        public PermissionHelper(PermissionRequester owner) {
            this.owner = owner;
            this.pending = false;
            this.lastRequestCode = -1;
            this.permissions = null;
        }

        /**
         * Returns false with no callback when permissions is null or empty, or from API 23 on when
         * the owner has no activity; otherwise it returns true and the outcome arrives later
         * through onRequestPermissionsResult.
         */
        public final boolean requestPermissions(final int requestCode, final String[] permissions, boolean showDialog) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            if (permissions == null || permissions.length == 0) {
                return false;
            }
            // Before API 23 every entry is reported granted, posted so the callback never runs
            // inside this call; for example, [CAMERA] on API 21 gives grantResults [GRANTED] and
            // needRationale true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        owner.onRequestPermissionsResult(requestCode, permissions, grantResults, true, false);
                    }
                });
            }
            else {
                final Activity activity = owner.getOwnerActivity();
                if (activity == null) {
                    return false;
                }
                Set<String> needRequestPermissions = new HashSet<>();    // 未授权且系统建议说明理由的权限
                Set<String> rejectedPermissions = new HashSet<>();    // 未授权且系统不建议说明理由的权限
                // Empty names are skipped and granted ones dropped, so both sets hold only denied
                // permissions; shouldShowRequestPermissionRationale is false both for a permission
                // never asked for and for one the user blocked. Example: A granted, B denied with
                // rationale, C denied without gives rejected {C} and needRequest {B}.
                for (String permission : permissions) {
                    if (!TextUtils.isEmpty(permission)) {
                        int permissionState = activity.checkSelfPermission(permission);
                        if(permissionState == PackageManager.PERMISSION_DENIED){
                            boolean shouldShow = activity.shouldShowRequestPermissionRationale(permission);
                            if(!shouldShow){
                                rejectedPermissions.add(permission);
                            }
                            else{
                                needRequestPermissions.add(permission);
                            }
                        }
                    }
                }
                // When any permission is rejected, they are requested after an optional dialog,
                // together with the rationale-suggested ones, and pending is set.
                if (!rejectedPermissions.isEmpty()) {
                    // The owner builds the message from the rejected subset only, and is asked
                    // even when showDialog is false; after the merge the system request covers
                    // every denied permission, {C, B} in the example, in HashSet order.
                    final String message = owner.onShowRationalDialog(requestCode, rejectedPermissions.toArray(new String[0]));
                    rejectedPermissions.addAll(needRequestPermissions);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            if (showDialog) {
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                activity.requestPermissions(rejectedPermissions.toArray(new String[0]), requestCode);
                                            }
                                        })
                                        .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Cancel answers the owner with the live states, as a denial does.
                                                final int[] grantResults = new int[permissions.length];
                                                for (int i = 0; i < permissions.length; i++) {
                                                    grantResults[i] = activity.checkSelfPermission(permissions[i]);
                                                }
                                                owner.onRequestPermissionsResult(requestCode, permissions, grantResults, false, false);
                                            }
                                        })
                                        .create();
                                // With setCancelable(false) as well, only the two buttons can
                                // close the dialog.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            } else {
                                activity.requestPermissions(rejectedPermissions.toArray(new String[0]), requestCode);
                            }
                        }
                    });
                    pending = true;
                }
                else {
                    pending = false;
                    // No denied permission lacks a rationale, so the denied ones go straight to
                    // the system and the answer returns as a REQUEST_PERMISSIONS event.
                    if(!needRequestPermissions.isEmpty()){
                        activity.requestPermissions(needRequestPermissions.toArray(new String[0]), requestCode);
                    }
                    else {
                        final int[] grantResults = new int[permissions.length];
                        for (int i = 0; i < permissions.length; i++) {
                            grantResults[i] = PackageManager.PERMISSION_GRANTED;
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                owner.onRequestPermissionsResult(requestCode, permissions, grantResults, true, false);
                            }
                        });
                    }
                }
            }
            return true;
        }

        @Override
        public final void onMessage(PermissionEvent e) {
            // Compared by identity, so events for any other activity are ignored.
            if (e.owner == owner.getOwnerActivity()) {
                if (e.eventType == PermissionEvent.EventType.REQUEST_PERMISSIONS) {  // 回调权限请求结果
                    // data must be an Object[] of {Integer requestCode, String[] permissions,
                    // int[] grantResults}; any other shape fails in these casts.
                    Object[] params = (Object[]) e.data;
                    final int requestCode = (Integer)params[0];
                    final String[] permissions = (String[])params[1];
                    final int[] grantResults = (int[])params[2];
                    // Stays true below API 23 and for an empty permissions array.
                    boolean needRationale = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 只要有一个权限不需要说明理由即为true；全部需要说明理由时为false
                        Activity activity = owner.getOwnerActivity();
                        for (String permission : permissions) {
                            if (!activity.shouldShowRequestPermissionRationale(permission) ) {
                                needRationale = true;
                                break;
                            }
                            needRationale = false;
                        }
                    }
                    final boolean finNeedRationale = needRationale;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            // The last flag is true only on this path, marking grantResults as the
                            // system's own answer.
                            owner.onRequestPermissionsResult(requestCode, permissions, grantResults, finNeedRationale, true);
                        }
                    });

                } else if (e.eventType == PermissionEvent.EventType.ACTIVITY_RESULT) {    // onActivityResult的回调
                    Object[] params = (Object[]) e.data;
                    final int requestCode = (Integer)params[0];
                    final int resultCode = (Integer)params[1];
                    final Intent data = (Intent)params[2];

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            // requestCode here is the event's, while the callback reports the
                            // stored PermissionHelper.this.requestCode and the stored permissions
                            // as they are when this runs; for example, lastRequestCode 7 and an
                            // event with 7 re-check the last requested permissions and report them
                            // with needRationale false.
                            if (requestCode == lastRequestCode) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // 重新检查权限状态并回调
                                    Activity activity = owner.getOwnerActivity();
                                    // Nothing is reported until a request with a non-empty array
                                    // has been stored.
                                    if(permissions != null
                                            && permissions.length > 0) {
                                        int[] curGrantResults = new int[permissions.length];

                                        for (int i = 0; i < permissions.length; i++) {
                                            int permissionState = activity.checkSelfPermission(permissions[i]);
                                            curGrantResults[i] = permissionState;
                                        }

                                        owner.onRequestPermissionsResult(PermissionHelper.this.requestCode,
                                            permissions, curGrantResults, false, false);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Used for every check, request and dialog; a null return makes requestPermissions return
     * false from API 23 on.
     */
    Activity getOwnerActivity();

    /**
     * grantResults matches permissions index by index. needRationale is false on Cancel and on the
     * activity-result re-check; isCurrentPermissionStatus is true only for results from a
     * REQUEST_PERMISSIONS event.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean needRationale, boolean isCurrentPermissionStatus);

    /**
     * Returns the dialog message for the permissions denied without a rationale suggestion; called
     * synchronously inside requestPermissions.
     */
    String onShowRationalDialog(int requestCode, String[] permissions);
}
