// Stand-in for AndroidX Fragment (see the class comment and the README's stand-in table).
package androidx.fragment.app;

/**
 * Stand-in for AndroidX Fragment's {@code FragmentManager} (an AAR, not on Maven Central): holds the
 * activity's platform fragment manager, on which {@link DialogFragment#show} adds the dialog.
 */
public class FragmentManager {
    final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }
}
