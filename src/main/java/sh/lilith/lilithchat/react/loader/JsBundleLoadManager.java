/*
 * Process-wide BundleLoader that forwards initialize, loadBundle, resume and pause to a
 * ProductionBundleLoader delegate. The single instance is created lazily with double-checked
 * locking on a volatile field. DevFloatView is a nested overlay view that the user can drag by its
 * margins. It swaps those margins when the screen rotates and suppresses the click after a drag.
 */
package sh.lilith.lilithchat.react.loader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sh.lilith.lilithchat.R;

public class JsBundleLoadManager implements BundleLoader {
    public interface DevViewListener {
        void shouldShowDevMenu();
    }

    /**
     * Its layout params must be MarginLayoutParams, since both touch handling and rotation cast to
     * that type.
     */
    private static class DevFloatView extends FrameLayout {

        private View contentView;
        private float downX = 0;
        private float downY = 0;
        private int marginX = 0;
        private int marginY = 0;
        private boolean moved = false;
        private Configuration configuration;

        public DevFloatView(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            configuration = context.getResources().getConfiguration();

            contentView = LayoutInflater.from(context).inflate(R.layout.lilithchat_sdk_react_test_float_view, null);
            // -1 is MATCH_PARENT on both axes, so the inflated content fills the float view.
            LayoutParams layoutParams = new LayoutParams(-1, -1);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            addView(contentView, layoutParams);
        }

        public void setOnFloatClickListener(View.OnClickListener listener) {
            contentView.setOnClickListener(listener);
        }

        /**
         * Intercepts touches before the children see them. MOVE shifts the view by the raw offset
         * since DOWN, so margins (100, 200) dragged by (+30, -15) become (130, 185). UP is
         * consumed only when the finger moved 10 px or more on some axis, which keeps a drag from
         * firing the click listener.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Raw screen coordinates are used because the view itself moves during the drag,
                // so view-relative positions would shift under the finger.
                downX = ev.getRawX();
                downY = ev.getRawY();

                MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();

                marginX = params.leftMargin;
                marginY = params.topMargin;

                moved = false;
            } else if (action == MotionEvent.ACTION_MOVE) {

                MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();

                float offsetX = ev.getRawX() - downX;
                float offsetY = ev.getRawY() - downY;

                params.leftMargin = marginX + (int) offsetX;
                params.topMargin = marginY + (int) offsetY;

                setLayoutParams(params);

                if(!moved && (Math.abs(offsetX) >= 10.f || Math.abs(offsetY) >= 10.f)) {
                    moved = true;
                }
            } else if(action == MotionEvent.ACTION_UP) {
                if(moved) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            // After a rotation, left and top are swapped, so a view at left 50, top 300 ends up at
            // left 300, top 50. The stored configuration is updated either way, so the next change
            // compares against it.
            if(configuration.orientation != newConfig.orientation) {
                MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
                int tmp = params.leftMargin;
                params.leftMargin = params.topMargin;
                params.topMargin = tmp;
                setLayoutParams(params);
            }
            this.configuration = newConfig;
        }
    }

    private static volatile JsBundleLoadManager instance;

    /**
     * The volatile field lets the unsynchronized first check see only a fully built instance.
     */
    public static JsBundleLoadManager getInstance() {
        if(instance == null) {
            synchronized (JsBundleLoadManager.class) {
                if(instance == null) {
                    instance = new JsBundleLoadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every BundleLoader call below goes to this delegate, and the null checks turn each call into
     * a no-op if it is ever null.
     */
    private BundleLoader delegate = new ProductionBundleLoader();

    private JsBundleLoadManager() {

    }

    public void bindDevView(final Activity hoster, final DevViewListener listener) {
    }

    @Override
    public void initialize(Context context) {
        if(delegate != null) {
            delegate.initialize(context);
        }
    }

    @Override
    public void loadBundle(BundleLoadConfig config, BundleLoadCallback callback) {
        if(delegate != null) {
            delegate.loadBundle(config, callback);
        }
    }

    @Override
    public void resume() {
        if(delegate != null) {
            delegate.resume();
        }
    }

    @Override
    public void pause() {
        if(delegate != null) {
            delegate.pause();
        }
    }
}
