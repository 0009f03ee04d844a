/*
 * Hosts a web page in a full-screen activity that draws into the display cutout and then pads its
 * content away from the notch. onCreate sets the window flags, applies any requested orientation,
 * builds the view and BrowserController in refreshImmersiveMode, and only then loads the title and
 * URL. Loading waits for the controller because it is created during view setup. A
 * NotchHeightMonitor callback later feeds the measured notch height into updateTopMargin. The
 * current URL and title are saved under the same keys as the launch extras, so a recreated
 * activity reloads the last page.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.BrowserController;
import com.galnotra.sdk.NotchHeightMonitor;
import com.galnotra.sdk.R;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.common.util.LLog;

public class SDKBrowserActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_ORIENTATION = "extra_orientation";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";

    public ImageButton backButton;
    public BrowserController presenter;

    public FrameLayout contentContainer;

    /**
     * Passes the title and then the URL to the controller, so it must run after
     * refreshImmersiveMode has created presenter. A null bundle loads nothing, and a missing key
     * passes null on to the controller.
     */
    private void loadArguments(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        //要加载数据
        presenter.setTitle(bundle.getString(EXTRA_TITLE));
        presenter.loadUrl(bundle.getString(EXTRA_URL));
    }

    /**
     * Pads the web container away from the cutout by the reported height, and clamps negative
     * heights to 0. Orientation values 6, 0 or 8 use the left margin, 7, 1 or 9 use the top
     * margin, and any other value clears both. For example, height 80 with value 1 gives topMargin
     * 80 and leftMargin 0.
     */
    public void updateTopMargin(int realNotchHeight){

        if (realNotchHeight <= 0){
            realNotchHeight = 0;
        }

        if (contentContainer == null) {
            return;
        }

        try {
            // The cast throws if the container's parent uses a different LayoutParams type, and
            // the catch then leaves the layout unchanged.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            // inset the content away from the notch depending on the orientation
            currentOrientation = BaseActivity.getOrientation();
            if (currentOrientation == 6
                    || currentOrientation == 0
                    || currentOrientation == 8) {
                lp.leftMargin = realNotchHeight;
                lp.topMargin = 0;
            } else if (currentOrientation == 7
                    || currentOrientation == 1
                    || currentOrientation == 9){
                lp.leftMargin = 0;
                lp.topMargin = realNotchHeight;
            } else {
                lp.leftMargin = 0;
                lp.topMargin = 0;
            }
            lp.rightMargin = 0;
            lp.bottomMargin = 0;

            contentContainer.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * contentContainer must be assigned before the notch request, because the asynchronous
     * callback reads it in updateTopMargin.
     */
    private void refreshImmersiveMode() {
        View rootView = getLayoutInflater().inflate(R.layout.lilith_sdk_browser, null);
        contentContainer = rootView.findViewById(R.id.ll_common_web_safe);
        presenter = new BrowserController(rootView);

        setContentView(rootView);

        NotchHeightMonitor.requestNotchHeight(this, new NotchHeightMonitor.NotchHeightListener() {
            @Override
            public void onNotchHeight(int height) {
                LLog.d("acme_notch", "BaseDialogActivity height is " + height);
                updateTopMargin(height);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history first, and leaves the activity only when the
        // controller reports that it has nothing to go back to.
        if (!presenter.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // The on-screen back button closes the activity outright, unlike system Back, which walks
        // the page history first.
        if (view == backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // On API 28 and later the window goes full screen and may lay out into the short-edge
            // cutout, which is why the notch margins are applied afterwards. Older releases only
            // log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            } else {
                LLog.d("acme_notch", "small than android P");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        // With a null intent no view is built, so presenter and backButton stay null.
        if (intent != null) {
            if (intent.hasExtra(EXTRA_ORIENTATION)) {
                setRequestedOrientation(intent.getIntExtra(EXTRA_ORIENTATION, -1));
            }

            refreshImmersiveMode();

            // Saved state takes priority, so a recreated activity reloads the URL stored in
            // onSaveInstanceState instead of the launch URL.
            loadArguments(savedInstanceState == null ? intent.getExtras() : savedInstanceState);

            backButton = (ImageButton) findViewById(R.id.ib_back);
            backButton.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
        resetScreenOrientation();
    }

    public static int currentOrientation = -1;

    private void resetScreenOrientation() {
        // The broadcast action is derived from this context by getSdkDirName, and the extra type
        // carries 34.
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SDKBrowserActivity.this));
        intent.putExtra("type", 34);
        sendBroadcast(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            // These keys match the launch extras, so loadArguments can read either bundle.
            outState.putString(EXTRA_URL, presenter.getUrl());
            outState.putString(EXTRA_TITLE, presenter.getTitle());
        }
    }
}
