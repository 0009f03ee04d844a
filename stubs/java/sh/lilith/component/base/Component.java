// Stand-in for the maker's component library (sh.lilith.component): the base of one component that lives
// with an activity and tells its listeners what happens.
package sh.lilith.component.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Component<L> {
    protected Activity activity;
    protected final List<L> listeners = new CopyOnWriteArrayList<>();

    protected void onCreate(Bundle savedState) {
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
    }

    protected void onConfigurationChanged(Configuration newConfig) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onDestroy() {
    }
}
