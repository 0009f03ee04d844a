/*
 * Holds three independent pending settings, each a flag plus its value, written as a pair under
 * the object's lock; clearing one leaves the others untouched.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Locale;

/**
 * 远端服务连接前暂存的初始化设置（配置、语言、横竖屏），连接后由 LilithSDK 补发。
 * update(false, ...) 表示已补发，清除该项。
 */
public class PendingInitState {

    public boolean hasBundle;
    public Bundle bundle;

    public boolean hasLocale;
    public Locale locale;

    public boolean hasOrientation;
    /**
     * Initial value while no orientation has been stored.
     */
    public int orientation = -1;

    public synchronized void update(boolean has, Bundle bundle) {
        this.hasBundle = has;
        this.bundle = bundle;
    }

    public synchronized void update(boolean has, Locale locale) {
        this.hasLocale = has;
        this.locale = locale;
    }

    public synchronized void update(boolean has, int orientation) {
        this.hasOrientation = has;
        this.orientation = orientation;
    }
}
