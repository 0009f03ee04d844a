// Stand-in for AndroidX AppCompat (see the class comment and the README's stand-in table).
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for AppCompat's {@code AppCompatActivity} (an AAR, not on Maven Central): a platform
 * activity whose support action bar is the platform action bar (a toolbar set through
 * {@code setActionBar}, so the activity's theme must have no window action bar, as with AppCompat)
 * and whose support fragment manager works on the platform fragment manager.
 */
public class AppCompatActivity extends Activity {
    private FragmentManager supportFragmentManager;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Gives the platform android.app.ActionBar, where AppCompat gives its own
     * androidx.appcompat.app.ActionBar type.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
