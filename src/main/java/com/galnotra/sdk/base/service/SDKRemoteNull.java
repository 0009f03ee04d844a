/*
 * Fallback remote proxy whose handleIntent does nothing, returned when the real remote cannot be
 * created.
 */
package com.galnotra.sdk.base.service;

import android.content.Context;
import android.content.Intent;

import com.galnotra.sdk.SdkRemoteProxy;

/**
 * 无效 SDKRemote
 */
public class SDKRemoteNull extends SdkRemoteProxy {
	public SDKRemoteNull(final Context context) {
		super(context);
	}

	@Override
	public void handleIntent(Intent intent) {
	}
}
