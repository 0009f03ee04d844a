/*
 * Shows a web page through BrowserController, with notch padding delegated to
 * NotchBaseActivity.adaptNotch instead of measured here. onCreate applies any requested
 * orientation, builds the view and controller in initView, and then loads the title and URL from
 * saved state or the launch intent. Back steps through the page history before leaving. Unlike the
 * full-screen browser it sets no window flags and sends no broadcast on destroy.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galnotra.sdk.BrowserController;
import com.galnotra.sdk.R;

public class SDKBrowserInProcessActivity extends NotchBaseActivity implements View.OnClickListener {
    public static final String EXTRA_ORIENTATION = "extra_orientation";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";
    public BrowserController presenter;
    public ImageButton backButton;

    public FrameLayout contentContainer;

    private void loadArguments(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        //要加载数据
        presenter.setTitle(bundle.getString(EXTRA_TITLE));
        presenter.loadUrl(bundle.getString(EXTRA_URL));
    }

    private void initView() {
        View rootView = getLayoutInflater().inflate(R.layout.lilith_sdk_browser, null);
        contentContainer = rootView.findViewById(R.id.ll_common_web_safe);
        // The container is adapted before setContentView, using the title bar colour as the fill.
        super.adaptNotch(contentContainer, R.color.lilith_sdk_common_browser_title_bar);
        presenter = new BrowserController(rootView);
        setContentView(rootView);
    }

    @Override
    public void onBackPressed() {
        // Leaves only when the controller has no history left to go back to.
        if (!presenter.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // With a null intent nothing is inflated, so presenter and backButton stay null.
        if (intent != null) {
            if (intent.hasExtra(EXTRA_ORIENTATION)) {
                setRequestedOrientation(intent.getIntExtra(EXTRA_ORIENTATION, -1));
            }
            initView();
            // A non-null saved bundle wins, so a recreated activity reloads its last URL rather
            // than the launch one.
            loadArguments(bundle == null ? intent.getExtras() : bundle);
            backButton = (ImageButton) findViewById(R.id.ib_back);
            backButton.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (presenter != null) {
            // These are the launch extra keys, so loadArguments reads this bundle the same way it
            // reads the intent.
            bundle.putString(EXTRA_URL, presenter.getUrl());
            bundle.putString(EXTRA_TITLE, presenter.getTitle());
        }
    }
}
