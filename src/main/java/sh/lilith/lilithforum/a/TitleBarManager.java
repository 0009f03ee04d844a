/*
 * Keeps one lazily created manager per process that owns the title bar implementation. The
 * instance initializer runs within the private constructor, so the single instance starts with a
 * TitleBarView and a DefaultUiComponent.
 */
package sh.lilith.lilithforum.a;

import android.app.Activity;
import android.view.View;

public final class TitleBarManager {

    private static volatile TitleBarManager instance;

    public static TitleBarManager getInstance() {

        // Double-checked locking: the volatile field makes the unlocked read see a fully built
        // instance, and the second check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (TitleBarManager.class) {
                if (instance == null) {
                    instance = new TitleBarManager();
                }
            }
        }
        return instance;
    }

    private TitleBarManager() {

    }

    public interface UiComponent {

    }

    private UiComponent component;
    public TitleBar titleBar;
    {
        titleBar = new TitleBarView();
        component = new DefaultUiComponent();
    }

    public interface TitleBar {

        /** 绑定按钮事件 */
        void bindButtons(final Activity activity, View.OnClickListener listener);

        /**
         * 获取关闭按钮的resource id
         */
        int getExitButtonId();

        /** 获取加号按钮的resource id */
        int getMoreButtonId();
    }
}
