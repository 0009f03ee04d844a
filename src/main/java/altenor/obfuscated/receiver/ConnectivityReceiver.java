/*
 * Forwards every broadcast it receives to ChatSession.onConnectivityChanged, which rechecks the
 * network and reacts only to a real change.
 */
package altenor.obfuscated.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import altenor.obfuscated.session.ChatSession;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ChatSession.onConnectivityChanged();
    }
}
