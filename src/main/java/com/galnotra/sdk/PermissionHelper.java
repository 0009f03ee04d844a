/*
 * Requests Android runtime permissions from an activity and reports the outcome to one stored
 * callback. requestPermissions saves the request code, permission list and callback in the shared
 * instance, then either answers at once (below Android 6.0, or when nothing is denied) or asks the
 * activity. The activity must forward its result to onRequestPermissionsResult, which delivers it
 * only for the stored request code. Because each call overwrites the stored state, only the latest
 * request gets its result delivered.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 检测、申请权限的帮助类
 */
public class PermissionHelper {

    public static PermissionHelper instance;

    public static final int REQUEST_CODE_APP_SETTINGS = 20020;
    public static final int REQUEST_CODE_PERMISSIONS = 20030;

    public String[] permissions;
    public int requestCode;
    public PermissionResultCallback callback;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public interface PermissionResultCallback {
        /**
         * @param requestCode  请求码
         * @param permissions  权限列表
         * @param grantResults 授权结果
         */
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * 申请权限
     *
     * @param requestCode 请求码
     * @param permissions 请求的权限列表
     * @param callback    返回结果回调
     */
    public boolean requestPermissions(Activity activity, int requestCode, String permissions[],
                                      PermissionResultCallback callback) {
        // State is stored before the checks, so a call that returns false still replaces the
        // previous request code, permissions and callback.
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.callback = callback;

        if (this.permissions == null) {
            return false;
        }
        if (callback == null) {
            return false;
        }
        // Below API 23 permissions are granted at install, so every entry is reported granted
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int[] result = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                result[i] = PackageManager.PERMISSION_GRANTED;
            }
            this.callback.onPermissionResult(requestCode, permissions, result);
            return true;
        }
        if (activity == null) {
            return false;
        }

        //需要申请的权限列表
        Set<String> permissionList = new HashSet<>();
        //需要提示用户的的权限列表
        Set<String> tipList = new HashSet<>();
        //通过checkSelfPermission判断是否授予权限
        for (String permission : this.permissions) {
            // Empty names and permissions already granted are skipped; denied ones are split by
            // whether the system wants a rationale shown.
            if (!TextUtils.isEmpty(permission) && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    tipList.add(permission);
                } else {
                    permissionList.add(permission);
                }
            }
        }

        // When both sets are non-empty, only the ones without a rationale are requested in this
        // call; the rationale set is requested only when the other is empty.
        if (!permissionList.isEmpty()) {
            //申请权限
            activity.requestPermissions(permissionList.toArray(new String[0]), requestCode);
        } else if (!tipList.isEmpty()) {
            //需要提示用户授权
            activity.requestPermissions(tipList.toArray(new String[0]), requestCode);
        } else {
            //已授权
            int[] result = new int[permissions.length];
            // Nothing is denied, so the callback fires at once with every entry marked granted,
            // empty names included.
            for (int i = 0; i < permissions.length; i++) {
                result[i] = PackageManager.PERMISSION_GRANTED;
            }
            this.callback.onPermissionResult(requestCode, permissions, result);
        }
        return true;
    }


    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        // Results for another request code, or below API 23 where the callback already ran, are
        // ignored.
        if (requestCode == this.requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.callback.onPermissionResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * 打开App的设置页面
     */
    public void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The settings screen is opened with REQUEST_CODE_APP_SETTINGS; onActivityResult does
        // nothing with it.
        activity.startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS);
    }
}
