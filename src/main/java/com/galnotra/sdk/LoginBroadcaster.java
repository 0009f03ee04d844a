/*
 * Sends login, account and bind results to the host app as broadcasts whose action is the SDK
 * directory name for the context. The success variants read the current user from manager 0, add
 * its uid, token and login type as extras, and clear the callback center. When no user is logged
 * in, each success variant sends the matching failure broadcast instead. Only the success
 * broadcasts are limited to the host's own package with setPackage.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * 负责基于intent发送登录、账号相关的广播
 */
public class LoginBroadcaster {
    /**
     * Eagerly created single shared instance.
     */
    public static final LoginBroadcaster INSTANCE = new LoginBroadcaster();

    public static LoginBroadcaster getInstance() {
        return INSTANCE;
    }

    /**
     * 发登录完成时候
     */
    public void broadcastLoginSuccess(Context context) {
        // Tagged TYPE_PAY with success true. With no current user, a failure broadcast is sent and
        // the callback center is cleared there instead.
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            String SdkSchme = BroadcastActions.StorageNames.getSdkDirName(context);
            Intent intent = new Intent(SdkSchme);
            int type = LoginConstants.BroadcastType.TYPE_PAY;
            intent.putExtra("type", type);//广播类型
            intent.putExtra("success", true);
            intent.setPackage(context.getPackageName());
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());
            context.sendBroadcast(intent);
            SdkRuntime.getInstance().getCallbackCenter().clear();
        }else{
            broadcastLoginFailure(context,true);
        }
    }

    /**
     * Sends TYPE_ACCOUNT with success false, the login type and the error code; unlike the success
     * paths, it does not clear the callback center.
     */
    public void broadcastLoginError(Context context, LoginType loginType, int errorcode) {
        String SdkSchme = BroadcastActions.StorageNames.getSdkDirName(context);
        Intent intent = new Intent(SdkSchme);
        int type = LoginConstants.BroadcastType.TYPE_ACCOUNT;
        intent.putExtra("type", type);//广播类型
        intent.putExtra("success", false);
        intent.putExtra("login_type", loginType);
        intent.putExtra("", errorcode);
        context.sendBroadcast(intent);
    }

    /**
     * 广播登录失败
     */
    public void broadcastLoginFailure(Context context,boolean log) {
        // Tagged TYPE_PAY with success false and no user data. The callback center is cleared only
        // when log is true, as it is when called from broadcastLoginSuccess.
        String SdkSchme = BroadcastActions.StorageNames.getSdkDirName(context);
        Intent intent = new Intent(SdkSchme);
        int type = LoginConstants.BroadcastType.TYPE_PAY;
        intent.putExtra("type", type);//广播类型
        intent.putExtra("success", false);
        context.sendBroadcast(intent);
        if(log)
          SdkRuntime.getInstance().getCallbackCenter().clear();
    }

    /**
     * Carries TYPE_ACCOUNT and the user fields but no success extra. With no user, it sends
     * broadcastLoginError with TYPE_NONE and -1.
     */
    public void broadcastAccountSuccess(Context context) {
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            String SdkSchme = BroadcastActions.StorageNames.getSdkDirName(context);
            Intent intent = new Intent(SdkSchme);
            int type = LoginConstants.BroadcastType.TYPE_ACCOUNT;
            intent.putExtra("type", type);//广播类型
            intent.setPackage(context.getPackageName());
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());
            context.sendBroadcast(intent);
            SdkRuntime.getInstance().getCallbackCenter().clear();
        }else{
            broadcastLoginError(context,LoginType.TYPE_NONE,-1);
        }
    }

    /**
     * Same as broadcastLoginError but tagged TYPE_EXIT.
     */
    public void broadcastAccountError(Context context, LoginType loginType, int errorcode) {
        String SdkSchme = BroadcastActions.StorageNames.getSdkDirName(context);
        Intent intent = new Intent(SdkSchme);
        int type = LoginConstants.BroadcastType.TYPE_EXIT;
        intent.putExtra("type", type);//广播类型
        intent.putExtra("success", false);
        intent.putExtra("login_type", loginType);
        intent.putExtra("", errorcode);
        context.sendBroadcast(intent);
    }

    /**
     * Like broadcastAccountSuccess but tagged TYPE_EXIT. With no user, it falls back to
     * broadcastAccountError with TYPE_NONE and -1.
     */
    public void broadcastBindSuccess(Context context) {
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            String SdkSchme = BroadcastActions.StorageNames.getSdkDirName(context);
            Intent intent = new Intent(SdkSchme);
            int type = LoginConstants.BroadcastType.TYPE_EXIT;
            intent.putExtra("type", type);//广播类型
            intent.setPackage(context.getPackageName());
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());
            context.sendBroadcast(intent);
            SdkRuntime.getInstance().getCallbackCenter().clear();
        }else{
            broadcastAccountError(context,LoginType.TYPE_NONE,-1);
        }

    }

}
