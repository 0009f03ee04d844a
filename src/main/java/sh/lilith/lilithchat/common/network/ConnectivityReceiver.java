/*
 * Each broadcast forwards only the Context; the Intent and its extras are ignored, so
 * NetworkMonitor gets no data from the broadcast itself.
 */
package sh.lilith.lilithchat.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Connectivity broadcasts (older Android) go to NetworkMonitor.onNetworkChanged. */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkMonitor.onNetworkChanged(context);
    }
}
