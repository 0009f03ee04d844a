// Stand-in for the AppsFlyer SDK v6 (com.appsflyer): no attribution service; events go to logcat and request listeners hear an error.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorDescription);
}
