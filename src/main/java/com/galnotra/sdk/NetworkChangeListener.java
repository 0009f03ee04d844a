/*
 * Turns generic update events into a typed callback: only event 101 with at least two entries
 * reaches onNetworkChanged, cast to the old and new NetworkInfo, and all other events are dropped.
 */
package com.galnotra.sdk;

import android.net.NetworkInfo;

public abstract class NetworkChangeListener extends ThreadedUpdateListener {
    public abstract void onNetworkChanged(NetworkInfo oldNetwork, NetworkInfo newNetwork);

    @Override
    public final void onUpdate(int eventCode, Object[] data) {
        switch (eventCode) {
            // network change event, carries two NetworkInfo values
            case 101:
                if (data == null || data.length < 2) {
                    return;
                }
                onNetworkChanged((NetworkInfo) data[0], (NetworkInfo) data[1]);
                break;
        }
    }
}
