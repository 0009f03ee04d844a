// Stand-in for AndroidX Core (see the class comment and the README's stand-in table).
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for AndroidX Core's {@code ActivityCompat} (an AAR, not on Maven Central): asks the
 * platform activity for the permissions; the answer comes to its onRequestPermissionsResult.
 */
public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the API 23 platform method directly; ActivityCompat also serves older releases.
        activity.requestPermissions(permissions, requestCode);
    }
}
