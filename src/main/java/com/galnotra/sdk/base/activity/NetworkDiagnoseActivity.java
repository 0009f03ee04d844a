/*
 * Builds a status line and an OK button in code, then registers diagnoseObserver before starting
 * the diagnose. Observer callbacks go through showStatus, which posts each text to the UI thread.
 * onDestroy unregisters the observer and sends the type 45 broadcast. That broadcast goes out
 * however the page ends, whether by the button or otherwise.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.base.BaseActivity;

/**
 * Network diagnose page. It runs the diagnose against the config's diagnose address, with the
 * launch extra "tag" as the page tag, and shows the progress (observer code 44), the error (42) or
 * the end (43) it hears about. Closing the page sends broadcast type 45 with "diagnose_tag", which
 * reaches the game as onDiagnosePageFinishCallback.
 */
public class NetworkDiagnoseActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TAG = "tag";

    public TextView statusText;
    public Button closeButton;
    /**
     * May be null when the launch intent has no "tag"; it is passed as is both to the diagnose and
     * to the closing broadcast.
     */
    public String tag;

    /**
     * Progress, error and end all overwrite the same status line, so only the latest one is shown.
     */
    private final SDKObserver diagnoseObserver = new SDKObserver() {
        @Override
        public void onDiagnoseProgressCallback(int progress, String message) {
            // For example, progress 40 shows "40%".
            showStatus(progress + "%");
        }

        @Override
        public void onDiagnoseErrorCallback(String code, String errorMsg) {
            showStatus(errorMsg);
        }

        @Override
        public void onDiagnoseCompleteCallback(String code, String message, String postData) {
            // A null message shows "100% ".
            showStatus("100% " + (message == null ? "" : message));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setText("0%");
        closeButton = new Button(this);
        closeButton.setText(android.R.string.ok);
        closeButton.setOnClickListener(this);
        root.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        LilithSDK sdk = LilithSDK.getInstance();
        sdk.addSDKObserver(diagnoseObserver);
        // The observer is added just before this call, so the first progress update is not missed.
        sdk.startNetworkDiagnoseWithConfig(this, sdk.configParmsInfo.getDiagnoseUrl(), tag);
    }

    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(text);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the OK button finishes the page; the broadcast then comes from onDestroy.
        if (v == closeButton) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The observer is removed before the broadcast, so no late update reaches the finished
        // page.
        LilithSDK.getInstance().removeSDKObserver(diagnoseObserver);
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 45);
        intent.putExtra("diagnose_tag", tag);
        // No setPackage is set here, unlike the login broadcasts.
        sendBroadcast(intent);
        super.onDestroy();
    }
}
