/*
 * Maps the active network to 0, 1 or 2 through ConnectivityManager.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The kind of the active network: 0 none, 1 mobile, 2 any other (Wi-Fi, ethernet...). */
public class NetworkTypeUtils {
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or one not yet connected all give 0; every
        // non-mobile type, not only Wi-Fi, gives 2.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }
}
