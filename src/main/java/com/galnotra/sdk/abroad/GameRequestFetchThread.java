/*
 * Background thread that builds and sends one paged fetch of game requests for the logged-in user.
 * It reads the current user, fills the POST parameters and starts an async HTTPS call. The
 * response goes to a GameRequestFetchCallback, which reads this thread's public abroad and
 * callback fields to report the result. If no user is logged in, the request is never sent.
 */
package com.galnotra.sdk.abroad;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.HttpEngine;
import com.galnotra.sdk.ProxyCheckRequestListener;
import com.galnotra.sdk.RemoteCallback;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

public class GameRequestFetchThread extends Thread{

    public final SDKRemoteAbroad abroad;
    public final RemoteCallback callback;
    public final String requestId;
    public final int page;

    public GameRequestFetchThread(SDKRemoteAbroad abroad, RemoteCallback callback, String requestId, int page) {
        this.abroad = abroad;
        this.callback = callback;
        this.requestId = requestId;
        this.page = page;
    }

    @Override
    public void run() {
        // Manager index 0 is cast to UserManager; the current user supplies the uid and token the
        // request needs.
        UserManager userManager = (UserManager)SdkRuntime.getInstance().getManager(0);
        User user = userManager.getCurrentUser();
        if(user == null){
            // Code 4 is reported and the thread ends without any network call.
            SDKRemoteAbroad.reportNoUser(abroad, callback, false, 4,"No user logged in",null);
            return;
        }

        Map<String,String> args = new HashMap<>();
        args.put("req_id",requestId);
        // The page number is sent as a decimal string, e.g. 2 becomes "2"; SDKRemoteAbroad has
        // already rejected values below 1.
        args.put("page", page + "");
        args.put("app_uid", "" + user.getAppUid());
        args.put("app_token", user.getAppToken());
        // Adds the shared app fields to the same map before it is sent.
        SdkRuntime.getInstance().putAppInfo(args);
        HttpEngine.HttpCallback httpCallback = new GameRequestFetchCallback(this);
        // The ProxyCheckRequestListener wraps the callback together with the path and arguments,
        // so it has what it needs to issue the request again.
        SdkRuntime.getInstance().getHttpsEngine().postHttpsAsync("/v2/api/sdk/relation/get_requests",args,null,new ProxyCheckRequestListener(httpCallback,BroadcastActions.ApiEndpoints.getPort(),"/v2/api/sdk/relation/get_requests",args));
    }
}
