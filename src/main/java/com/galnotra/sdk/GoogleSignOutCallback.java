/*
 * A single result hook carrying a success flag, a code and a data bundle.
 */
package com.galnotra.sdk;

import android.os.Bundle;

/**
 * 进程内结果回调（Google 登出、Facebook 第三方信息查询等）。
 */
public interface GoogleSignOutCallback {

    void onCallback(boolean success, int code, Bundle data);
}
