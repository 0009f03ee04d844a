/*
 * Service-side handler for the abroad build's generic calls. It finds platform managers in
 * SdkRuntime by index, invokes named methods on them, and turns the outcome into
 * RemoteCallback.onResult. The static report helpers all forward unchanged to callbackResult;
 * GameRequestFetchThread and GameRequestFetchCallback deliver their results through them. Codes
 * follow a pattern: 3 for invalid parameters or an unsupported type, -1 when the needed manager is
 * absent, and 0 with success true otherwise. SKU queries run on the thread manager's handler, and
 * game-request fetches run on a new thread for each call.
 */
package com.galnotra.sdk.abroad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galnotra.sdk.AbstractInvocable;
import com.galnotra.sdk.AbstractInvocableCenter;
import com.galnotra.sdk.GoogleSignOutCallback;
import com.galnotra.sdk.RemoteCallback;
import com.galnotra.sdk.SdkRemoteProxy;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;

public class SDKRemoteAbroad extends SdkRemoteProxy {

    /**
     * Tag for the warnings logged while collecting SKU results.
     */
    public static final String LOG_TAG = "QQLoginStrategy";

    public SDKRemoteAbroad(Context context) {
        super(context);
    }

    /**
     * This helper and the four below are identical; which one is called only labels the outcome at
     * the call site.
     */
    public static void reportNoUser(SDKRemoteAbroad abroad, RemoteCallback callback, boolean success, int errCode, String msg, Bundle bundle) {
        abroad.callbackResult(callback, success, errCode, msg, bundle);
    }

    public static void reportUnknownError(SDKRemoteAbroad abroad, RemoteCallback callback, boolean success, int errCode, String msg, Bundle bundle) {
        abroad.callbackResult(callback, success, errCode, msg, bundle);
    }

    public static void reportServerError(SDKRemoteAbroad abroad, RemoteCallback callback, boolean success, int errCode, String msg, Bundle bundle) {
        abroad.callbackResult(callback, success, errCode, msg, bundle);
    }

    public static void reportSuccess(SDKRemoteAbroad abroad, RemoteCallback callback, boolean success, int errCode, String msg, Bundle bundle) {
        abroad.callbackResult(callback, success, errCode, msg, bundle);
    }

    public static void reportNetworkError(SDKRemoteAbroad abroad, RemoteCallback callback, boolean success, int errCode, String msg, Bundle bundle) {
        abroad.callbackResult(callback, success, errCode, msg, bundle);
    }

    @Override
    public void handleIntent(Intent intent) {
        // Nothing todo
    }

    @Override
    public void unsupportedBundleCall(Bundle bundle,RemoteCallback callback) throws RemoteException{
        // A bundle that is null, lacks the key, or holds null under it all end in the code-3
        // branch below.
        LoginType loginType = null;
        if(bundle != null && bundle.containsKey("LoginType")){
            loginType = (LoginType)bundle.getSerializable("LoginType");
        }
        if(loginType == null){
            if(callback != null){
                callback.onResult(false, 3,null);
            }
            return;
        }
        // Only the Facebook type is handled; every other LoginType reports 3 with no bundle.
        switch (loginType){
            case TYPE_FACEBOOK_LOGIN:
                AbstractInvocable manager = SdkRuntime.getInstance().getManager(4);
                if(manager != null){
                    // Adapts the remote callback to the callback type the manager accepts, so the
                    // manager's success, code and bundle pass through unchanged. A RemoteException
                    // raised while delivering is printed, not propagated.
                    manager.invoke("acquireThirdPartyInfo", new GoogleSignOutCallback() {
                        @Override
                        public void onCallback(boolean success, int errCode, Bundle bundle) {
                            if(callback != null){
                                try {
                                    callback.onResult(success, errCode, bundle);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }else{
                    if(callback != null){
                        callback.onResult(false, -1, null);
                    }
                }
                break;
            default:
                if(callback != null){
                    callback.onResult(false, 3,null);
                }
                break;
        }
    }

    @Override
    public void unsupportedArrayCall(String skuType, final String[] items, final RemoteCallback callback) {
        // Rejected synchronously on the calling thread, before any work is posted.
        if(items == null || items.length <= 0){
            callbackResult(callback, false, 3, "Invalid parameter", null);
            return;
        }

        // The lookups run later on the thread manager's handler, so the callback always fires
        // asynchronously, after this method returns.
        SdkRuntime.getInstance().getThreadManager().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AbstractInvocableCenter invocableCenter = SdkRuntime.getInstance().getManagerCenter();
                ArrayList<Object> skus = new ArrayList<>();
                Object obj;
                // Every registered invocable is asked "queryItems" with the same items and sku
                // type. Null or non-ArrayList replies are skipped, and the lists are concatenated
                // in center order. For example, replies of two items and one item give a "skus"
                // list of three. If nothing answers, success is still reported, with an empty
                // list.
                for(AbstractInvocable invocable : invocableCenter.getInvocables()){
                    if(invocable != null){
                        obj = invocable.invoke("queryItems", items, skuType);
                        if(obj != null && obj instanceof ArrayList){
                            try {
                                skus.addAll((ArrayList<Object>) obj);
                            }catch(ClassCastException e){
                                LLog.w(LOG_TAG, "querySkuItems:", e);
                            }
                        }
                    }
                }
                if(callback != null){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("skus",skus);
                    try {
                        callback.onResult(true, 0, bundle);
                    } catch (RemoteException e) {
                        LLog.w(LOG_TAG, "querySkuItems:", e);
                    }
                }
            }
        });
    }

    @Override
    public void unsupportedArraysCall(String[] skus, String[] purchaseTokens) {
        // Manager 1 consumes the listed purchases. With no manager the call is a silent no-op, and
        // no result is reported either way.
        AbstractInvocable manager = SdkRuntime.getInstance().getManager(1);
        if(manager != null){
            manager.invoke("consumePurchased", skus, purchaseTokens);
        }
    }

    @Override
    public void unsupportedStringIntCallB(String requestId, int page,RemoteCallback callback) {
        // An empty request id or a page below 1 is reported as code 3. For example, page 0 never
        // starts a thread, while page 1 does.
        if(TextUtils.isEmpty(requestId) || page < 1){
            callbackResult(callback, false, 3, "Invalid parameter", null);
            return;
        }

        GameRequestFetchThread fetchThread = new GameRequestFetchThread(this,callback,requestId,page);
        fetchThread.start();
    }

    @Override
    public boolean unsupportedNoArg() {
        // Asks manager 6 whether it is connected; false when the manager is absent.
        AbstractInvocable manager = SdkRuntime.getInstance().getManager(6);
        if(manager != null){
            return (boolean)manager.invoke("isConnected");
        }
        return false;
    }

    @Override
    public boolean unsupportedStringQuery(String permission) {
        // Permission check delegated to manager 4; false when that manager is absent.
        AbstractInvocable manager = SdkRuntime.getInstance().getManager(4);
        if(manager != null){
            return (boolean)manager.invoke("isFacebookContainsPermission",permission);
        }
        return false;
    }

    @Override
    public void unsupportedCallbackC(final RemoteCallback callback) {
        // Manager 4 receives the remote callback directly and reports on its own. Without that
        // manager, the caller gets success with an empty last page: pageIndex 0 and hasNext false.
        AbstractInvocable manager = SdkRuntime.getInstance().getManager(4);
        if(manager != null){
            manager.invoke("queryFriends",callback);
        }else{
            if(callback != null){
                Bundle bundle = new Bundle();
                bundle.putInt("pageIndex",0);
                bundle.putBoolean("hasNext",false);
                try {
                    callback.onResult(true, 0, bundle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void unsupportedCallbackD(final RemoteCallback callback) throws RemoteException{
        // Sign-out through manager 6 with the same callback adapter as the Facebook case. When the
        // manager is absent, -1 is reported, and a RemoteException from that report propagates to
        // the caller because this method declares it.
        AbstractInvocable manager = SdkRuntime.getInstance().getManager(6);
        if(manager != null){
            manager.invoke("signOut", new GoogleSignOutCallback() {
                @Override
                public void onCallback(boolean success, int errCode, Bundle bundle) {
                    if(callback != null){
                        try {
                            callback.onResult(success, errCode, bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else{
            if(callback != null){
                callback.onResult(false, -1, null);
            }
        }
    }
}
