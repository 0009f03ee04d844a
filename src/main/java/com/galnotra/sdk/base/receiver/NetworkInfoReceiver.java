/*
 * Listens for connectivity-change broadcasts and tells the shared ObserverRegistry about each
 * change, passing the network info held before the change and the freshly queried one.
 * mNetworkInfo is the only state, and it is null until refreshNetworkInfo runs, so the first event
 * reports a null previous value unless a caller refreshes first.
 */
package com.galnotra.sdk.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galnotra.sdk.ObserverRegistry;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.DeviceUtils;

public class NetworkInfoReceiver extends BroadcastReceiver {
    public ObserverRegistry eventCallback;
    public NetworkInfo mNetworkInfo;

    public NetworkInfoReceiver(ObserverRegistry eventCallback){
        this.eventCallback = eventCallback;
    }

    public void refreshNetworkInfo(){
        Context ctx = SdkRuntime.getInstance().getContext();
        mNetworkInfo = DeviceUtils.getNetworkInfo(ctx);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null){
            String action = intent.getAction();
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                // Captured before the refresh because refreshNetworkInfo overwrites mNetworkInfo.
                NetworkInfo prevNetworkInfo = mNetworkInfo;
                refreshNetworkInfo();
                // 101: network change, with the previous and the current network info
                eventCallback.notifyObservers(101, prevNetworkInfo, mNetworkInfo);
            }
        }
    }
}
