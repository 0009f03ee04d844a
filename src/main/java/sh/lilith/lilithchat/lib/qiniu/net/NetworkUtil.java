/*
 * Reports whether the active network is connected, answering true whenever the state cannot be
 * read.
 */
package sh.lilith.lilithchat.lib.qiniu.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    public static boolean isNetworkAvailable() {
        Context c = ContextProvider.getContext();
        // With no context nothing can be queried, so the answer leans toward available.
        if (c == null) {
            return true;
        }
        ConnectivityManager connectivity = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // assume available when the state cannot be queried
        boolean available = true;
        try {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // A null info means there is no active network at all; a non-null one can still be
            // disconnected.
            if (info == null || !info.isConnected()) {
                available = false;
            }
        } catch (Exception ignored) {
        }
        return available;
    }
}
