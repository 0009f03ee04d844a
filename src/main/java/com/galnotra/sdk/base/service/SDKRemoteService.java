/*
 * Bound service that picks a remote proxy class by a config flag, builds it by reflection and
 * returns it as the binder. On any failure it falls back to SDKRemoteNull, so both the success and
 * the failure path hand the intent to a proxy and return it. onUnbind then passes its intent to
 * whichever proxy the last bind created.
 */
package com.galnotra.sdk.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.galnotra.sdk.SdkRemoteProxy;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.lang.reflect.Constructor;

/**
 * SDK RemoteService.
 */
public class SDKRemoteService extends Service {
	public static final String TAG = "SDKRemoteService";

	public SdkRemoteProxy remote;

    @Override
    public IBinder onBind(Intent intent) {
		// The "lilith_sdk_is_foreign" flag, false by default, chooses between the abroad and
		// domestic proxy class names.
		final boolean isForeign = AppUtils.getConfigValue(this, "lilith_sdk_is_foreign", false);
        String remoteName;
        if (isForeign) {
            remoteName = "com.galnotra.sdk.abroad.SDKRemoteAbroad";
        } else {
            remoteName = "com.galnotra.sdk.domestic.SDKRemoteDomestic";
        }

        if (TextUtils.isEmpty(remoteName)) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName(remoteName);
            // The class must declare a constructor taking a Context; setAccessible allows a
            // non-public one.
            Constructor<?> c = clazz.getDeclaredConstructor(Context.class);
            c.setAccessible(true);
            remote = (SdkRemoteProxy) c.newInstance(this);
            remote.handleIntent(intent);
            return remote;
        } catch (Exception e) {
            // A missing class, a missing constructor, a failed construction or a failed cast all
            // end here.
            LLog.w(TAG, "onBind:", e);
            remote = new SDKRemoteNull(this);
            remote.handleIntent(intent);
            return remote;
        }
    }

	@Override
	public boolean onUnbind(Intent intent) {
		if (remote != null) {
			// Nothing is forwarded if onBind never assigned a proxy.
			remote.onIntentReceived(intent);
		}
		return super.onUnbind(intent);
	}
}
