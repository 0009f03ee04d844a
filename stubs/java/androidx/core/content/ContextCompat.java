// Stand-in for AndroidX Core (see the class comment and the README's stand-in table).
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

/**
 * Stand-in for AndroidX Core's {@code ContextCompat} (an AAR, not on Maven Central): permission check
 * and receiver registration on the platform context; the export flag goes to the platform from
 * API 33 on.
 */
public class ContextCompat {
    public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        // Below API 33 the flags are dropped, so a receiver asked to be not exported is registered
        // exported; ContextCompat guards it with a permission.
        return context.registerReceiver(receiver, filter);
    }
}
