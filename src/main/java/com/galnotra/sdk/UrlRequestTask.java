/*
 * First stage of a postRequestUrl call, run on the SDK worker thread: passes the params map to the
 * helper's addCommonParams with a UrlRequestRunnable that sends afterwards. Unlike RequestTask it
 * has no host or port but carries a Bundle for the engine.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

public class UrlRequestTask implements Runnable {
    public final Map params;
    public final String path;
    public final Bundle bundle;
    public final int requestCode;
    public final BaseProtoHandler outer;

    public UrlRequestTask(BaseProtoHandler outer, Map<String, String> params, String path, Bundle bundle, int requestCode) {
        this.outer = outer;
        this.params = params;
        this.path = path;
        this.bundle = bundle;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        SdkRuntime.getInstance().getHelper().addCommonParams(this.params, new UrlRequestRunnable(this));
    }
}
