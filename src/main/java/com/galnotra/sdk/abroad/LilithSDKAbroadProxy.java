/*
 * Game-facing entry points for the abroad build. UI flows such as login, pay, bind and protocol
 * screens start activities, with the inputs passed as intent extras. Queries and settings are
 * forwarded to the RemoteService from getRemoteService; a RemoteException there is printed and
 * swallowed. Share and like actions first register the caller's callback with the service, then
 * launch ActionHandleActivity. That launch carries the returned key as "action_callback_key", a
 * numeric "action_id" that selects the action, an "action_type" that names the platform, and an
 * "action_bundle" of arguments. A null activity or a missing required argument makes a call return
 * silently, without notifying any callback.
 */
package com.galnotra.sdk.abroad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.LilithSDKProxy;
import com.galnotra.sdk.RemoteService;
import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.BindActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.PayActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.abroad.activity.UnBindActivity;
import com.galnotra.sdk.base.activity.ActionHandleActivity;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

public class LilithSDKAbroadProxy extends LilithSDKProxy{

    /**
     * Forwarded only when the remote service is bound; otherwise the call does nothing.
     */
    @Override
    public void setDefaultLoginBackground(int resId) {
        RemoteService remoteService = getRemoteService();
        if(remoteService != null){
            try {
                remoteService.setDefaultLoginBackground(resId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startLogin(Activity activity) {
        if(activity == null) return;
        LLog.d("lilith","custom call startLogin");
        Intent intent = new Intent(activity, AbroadAutoLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void startLogin(Activity activity, int loginInterface) {
        if(activity == null) return;
        LLog.d("lilith","custom call startLogin2");
        Intent intent = new Intent(activity, AbroadAutoLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("loginInterface", loginInterface);
        activity.startActivity(intent);
    }

    @Override
    public void startSwitchAccount(Activity activity) {
        if(activity == null) return;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void startPay(Activity activity, int value, String name, String desc,String context) {
        if(activity == null) return;
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("pay_value", value);
        intent.putExtra("pay_name", name);
        intent.putExtra("pay_desc", desc);
        intent.putExtra("context",context);
        activity.startActivity(intent);
    }

    @Override
    public void startPay(Activity activity, String itemId,String context) {
        if(activity == null) return;
        if(TextUtils.isEmpty(itemId) ) return;

        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("pay_item_id", itemId);
        intent.putExtra("context",context);
        activity.startActivity(intent);
    }

    @Override
    public void startPaySubscription(Activity activity, String itemId,String context) {
        if(activity == null) return;
        if(TextUtils.isEmpty(itemId) ) return;

        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("pay_item_id", itemId);
        intent.putExtra("context",context);
        intent.putExtra("pay_item_type",2);
        activity.startActivity(intent);
    }

    @Override
    public void bindLogin(Activity activity, LoginType bindType) {
        if(activity == null || bindType == null) return;
        Intent intent = new Intent(activity, BindActivity.class);
        intent.putExtra("bind_type", bindType);
        activity.startActivity(intent);
    }

    @Override
    public void unBind(Activity activity, LoginType loginType) {
        if(activity == null || loginType == null) return;
        Intent intent = new Intent(activity, UnBindActivity.class);
        intent.putExtra("unbind_type", loginType);
        activity.startActivity(intent);
    }

    @Override
    public void acquireThirdPartyUserInfo(LoginType type,SDKRemoteCallback callback) {
        if(type == null) return;
        Bundle bundle = new Bundle();
        bundle.putSerializable("LoginType", type);

        RemoteService service = getRemoteService();
        if(service != null && callback != null) {
            try {
                service.unsupportedBundleCall(bundle, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void facebookQueryFriends(Activity activity, SDKRemoteCallback callback) {
    }

    @Override
    public void facebookPullGameRequests(String requestId, int page, SDKRemoteCallback callback) {
        RemoteService service = getRemoteService();
        if(service != null && callback != null) {
            try {
                service.unsupportedStringIntCallB(requestId, page, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void facebookLike(Activity activity, String likeUrl,SDKRemoteCallback callback) {
        if(activity == null || TextUtils.isEmpty(likeUrl)) return;

        String key = null;
        RemoteService service = getRemoteService();
        if(service != null && callback != null){
            try {
                key = service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        if(!TextUtils.isEmpty(key)){
            intent.putExtra("action_callback_key",key);
        }
        intent.putExtra("action_id", 1);
        intent.putExtra("action_type",LoginType.TYPE_FACEBOOK_LOGIN);
        Bundle args = new Bundle();
        args.putString("like_url", likeUrl);
        intent.putExtra("action_bundle", args);
        activity.startActivity(intent);
    }

    @Override
    public void facebookLike(Activity activity, String likeUrl) {
        facebookLike(activity, likeUrl,null);
    }

    @Override
    public void facebookLikeWithBrowser(Activity activity, String likeUrl) {
        if(activity == null || TextUtils.isEmpty(likeUrl)) return;

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 1);
        intent.putExtra("action_type",LoginType.TYPE_FACEBOOK_LOGIN);
        Bundle args = new Bundle();
        args.putString("like_url", likeUrl);
        args.putBoolean("with_browser", true);
        intent.putExtra("action_bundle", args);
        activity.startActivity(intent);
    }

    @Override
    public void facebookAppInvite(Activity activity, String previewUrl,SDKRemoteCallback callback) {
        if(activity == null || TextUtils.isEmpty(previewUrl)) return;

        String key = null;
        RemoteService service = getRemoteService();
        if(service != null && callback != null){
            try {
                key = service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 2);
        intent.putExtra("action_type",LoginType.TYPE_FACEBOOK_LOGIN);
        if(!TextUtils.isEmpty(key)){
            intent.putExtra("action_callback_key",key);
        }
        Bundle args = new Bundle();
        args.putString("preview_url", previewUrl);
        intent.putExtra("action_bundle", args);
        activity.startActivity(intent);
    }

    @Override
    public void facebookGameRequest(Activity activity, String requestType,String title, String desc, String ext, int flag,SDKRemoteCallback callback) {
        if(activity == null || TextUtils.isEmpty(requestType)) return;

        String key = null;
        RemoteService service = getRemoteService();
        if(service != null && callback != null){
            try {
                key = service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 3);
        intent.putExtra("action_type",LoginType.TYPE_FACEBOOK_LOGIN);
        if(!TextUtils.isEmpty(key)){
            intent.putExtra("action_callback_key",key);
        }
        Bundle args = new Bundle();
        args.putString("request_type_id", requestType);
        args.putString("share_title", title);
        args.putString("share_desc", desc);
        args.putString("request_ext", ext);
        args.putInt("request_target_flag", flag);
        intent.putExtra("action_bundle", args);
        activity.startActivity(intent);
    }

    @Override
    public void facebookShareLink(Activity activity, String linkUrl, String imagePreviewUrl, String title, String desc) {
        facebookShareLink(activity,linkUrl,imagePreviewUrl,title,desc,null);
    }

    @Override
    public void facebookShareLink(Activity activity, String linkUrl, String imagePreviewUrl, String title, String desc,SDKRemoteCallback callback) {
        if(activity == null || TextUtils.isEmpty(linkUrl)) return;

        String key = null;
        RemoteService service = getRemoteService();
        if(service != null && callback != null){
            try {
                key = service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 11);
        intent.putExtra("action_type",LoginType.TYPE_FACEBOOK_LOGIN);
        if(!TextUtils.isEmpty(key)){
            intent.putExtra("action_callback_key",key);
        }
        Bundle args = new Bundle();
        args.putString("share_url", linkUrl);
        if(!TextUtils.isEmpty(imagePreviewUrl)){
            args.putString("preview_url", imagePreviewUrl);
        }
        if(!TextUtils.isEmpty(title)){
            args.putString("share_title", title);
        }
        if(!TextUtils.isEmpty(desc)){
            args.putString("share_desc", desc);
        }
        intent.putExtra("action_bundle", args);
        activity.startActivity(intent);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String photoPath) {
        facebookSharePhoto(activity,photoPath,null);
    }

    @Override
    public void facebookSharePhoto(Activity activity) {
        facebookSharePhoto(activity,null,null);
    }

    @Override
    public void facebookSharePhoto(Activity activity, SDKRemoteCallback callback) {
        facebookSharePhoto(activity, null, callback);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String photoPath,SDKRemoteCallback callback) {
        facebookSharePhoto(activity,"",photoPath,callback);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String desc,String photoPath,SDKRemoteCallback callback) {
        if(activity == null) return;

        String key = null;
        RemoteService service = getRemoteService();
        if(service != null && callback != null){
            try {
                key = service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 10);
        intent.putExtra("action_type",LoginType.TYPE_FACEBOOK_LOGIN);
        if(!TextUtils.isEmpty(key)){
            intent.putExtra("action_callback_key",key);
        }
        Bundle args = new Bundle();
        if(!TextUtils.isEmpty(photoPath)){
            args.putString("share_file_path", photoPath);
        }
        if(!TextUtils.isEmpty(desc)){
            args.putString("share_text", desc);
        }
        intent.putExtra("action_bundle", args);
        activity.startActivity(intent);
    }

    @Override
    public void facebookShareVideo(Activity activity,String videoPath,SDKRemoteCallback callback) {
        if(activity == null) return;

        String key = null;
        RemoteService service = getRemoteService();
        if(service != null && callback != null){
            try {
                key = service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 13);
        intent.putExtra("action_type",LoginType.TYPE_FACEBOOK_LOGIN);
        if(!TextUtils.isEmpty(key)){
            intent.putExtra("action_callback_key",key);
        }
        Bundle args = new Bundle();
        if(!TextUtils.isEmpty(videoPath)){
            args.putString("share_file_path", videoPath);
        }
        intent.putExtra("action_bundle", args);
        activity.startActivity(intent);
    }

    /**
     * Twitter
     */
    private void launchActionHandle(Activity activity, int action, String text, String filepath,SDKRemoteCallback callback){
        // Shared launcher for the Twitter shares; its callback registration follows the same
        // null-key rules as the Facebook actions.
        if(activity == null) return;

        String key = null;
        RemoteService service = getRemoteService();
        if(service != null && callback != null){
            try {
                key = service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, ActionHandleActivity.class);
        Bundle args = new Bundle();
        // Maps the local action code to the same action_id values the Facebook shares use: 0 gives
        // 10 (photo, with a file), 1 gives 11 (text), 2 gives 13 (video, with a file), and any
        // other code falls back to 11. For example, twitterSharePhoto passes 0, so action_id is 10
        // and the photo path is attached.
        switch(action){
            case 0:
                intent.putExtra("action_id", 10);
                // Unlike the Facebook photo share, the path is stored even when null or empty.
                args.putString("share_file_path", filepath);
                break;
            case 1:
                intent.putExtra("action_id", 11);
                break;
            case 2:
                intent.putExtra("action_id", 13);
                args.putString("share_file_path", filepath);
                break;
            default:
                intent.putExtra("action_id", 11);
                break;
        }

        // Only action_type tells the handler that these are Twitter shares rather than Facebook
        // ones with the same action ids.
        intent.putExtra("action_type",LoginType.TYPE_TWITTER_LOGIN);
        if(!TextUtils.isEmpty(key)){
            intent.putExtra("action_callback_key",key);
        }
        // The text is always stored, including null, for every action code.
        args.putString("share_text", text);
        intent.putExtra("action_bundle", args);

        activity.startActivity(intent);
    }

    @Override
    public void twitterShareText(Activity activity, String text,SDKRemoteCallback callback) {
        // Code 1, so action 11 with no file path.
        launchActionHandle(activity, 1, text, null,callback);
    }

    @Override
    public void twitterSharePhoto(Activity activity, String text, String photoPath,SDKRemoteCallback callback) {
        // Code 0, so action 10 with the photo path.
        launchActionHandle(activity, 0, text, photoPath,callback);
    }

    @Override
    public void twitterShareVideo(Activity activity, String text, String videoPath,SDKRemoteCallback callback) {
        // Code 2, so action 13 with the video path.
        launchActionHandle(activity, 2, text, videoPath,callback);
    }

    /**
     * PROTOCOL
     * */
    @Override
    @Deprecated
    public void startProtocolView(Activity activity) {
    }

    public void startProtocolViewV2(Activity activity, int protocolStyle){
        // The style value chooses the protocol screen variant; the two public entry points below
        // pass 1 and 2.
        if(activity == null) return;

        Intent intent = new Intent(activity, ProtocolV2Activity.class);
        intent.putExtra("protocol_style", protocolStyle);
        activity.startActivity(intent);
    }

    @Override
    public void startProtocolViewV2Ok(Activity activity) {
        LLog.d("lilith","custom call startProtocolViewV2Ok");
        // Style 1.
        startProtocolViewV2(activity, 1);
    }

    @Override
    public void startProtocolViewV2Confirm(Activity activity) {
        LLog.d("lilith","custom call startProtocolViewV2Confirm");
        // Style 2.
        startProtocolViewV2(activity, 2);
    }

    /**
     * Tools
     * */
    @Override
    public void querySkuItemDetails(String[] items, SDKRemoteCallback callback) {
        // Queries in-app items by passing the sku type "inapp". A null callback is still forwarded
        // here, unlike most other forwards; the service rejects null or empty item arrays with
        // code 3.
        RemoteService service = getRemoteService();
        if(service != null){
            try {
                service.unsupportedArrayCall("inapp", items, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void querySkuItemDetailsSub(String[] items,SDKRemoteCallback callback) {
        RemoteService service = getRemoteService();
        if(service != null){
            try {
                // Same query with the "subs" sku type, for subscription items.
                service.unsupportedArrayCall("subs", items, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setPayNotifyUrl(String notifyurl){
        // An empty URL is ignored, so an earlier URL set on the service is not cleared.
        if(TextUtils.isEmpty(notifyurl)) return;

        RemoteService service = getRemoteService();
        if(service != null){
            try {
                service.setPayNotifyUrl(notifyurl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getFirebaseToken() {
        // Read from the private preference file "lilith_fireBase_Token" under the key "token". It
        // yields "" when the Application is not yet available or no token has been stored.
        Application app = LilithSDK.getInstance().getApplication();
        if(app != null){
           return app.getSharedPreferences("lilith_fireBase_Token", Context.MODE_PRIVATE).getString("token","");
        }
        return "";
    }

    @Override
    public void initOAid(Context context) {
        //海外版不做任何处理
    }

}
