// Stand-in for AndroidX Fragment (see the class comment and the README's stand-in table).
package androidx.fragment.app;

/**
 * Stand-in for AndroidX Fragment's {@code DialogFragment} (an AAR, not on Maven Central): the
 * platform dialog fragment (arguments, onCreateDialog/onCreateView, getDialog, dismiss), shown
 * through the support fragment manager's platform manager.
 */
public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.platform, tag);
    }
}
