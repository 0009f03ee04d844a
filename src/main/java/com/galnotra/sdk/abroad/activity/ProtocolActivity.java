/*
 * Shows the terms text with a logo, either read-only or as an accept-or-decline step chosen by the
 * protocol_style extra. onCreate sets up the views for that style. A background thread then loads
 * the text and logo, preferring override files in assets over built-in resources, and posts them
 * to the main thread. In confirm style, accepting sets RESULT_OK and finishes, while declining or
 * pressing back opens a warning dialog whose exit button broadcasts a quit event and ends the
 * process. confirmDialog is the one dialog instance shared by showDialog, isDialogShowing and the
 * dismiss helper.
 */
package com.galnotra.sdk.abroad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.FileUtils;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.activity.CommonTitleActivity;
import com.galnotra.sdk.common.util.AppUtils;

/**
 * 协议
 */
public class ProtocolActivity extends CommonTitleActivity implements View.OnClickListener {
    /**
     * Intent extra key read in onCreate. Its values are STYLE_READ_ONLY or STYLE_CONFIRM, and
     * read-only is used when the extra is missing.
     */
    public static final String PROTOCOL_STYLE = "protocol_style";
    public static final int STYLE_READ_ONLY = 0;
    public static final int STYLE_CONFIRM = 1;

    /**
     * Asset file names checked first. When a file is absent or empty, the built-in resources are
     * used instead.
     */
    public static final String OVERRIDE_LOGO_FILE = "lilith_sdk_override_protocol_logo.png";
    public static final String OVERRIDE_CONTENT_FILE = "lilith_sdk_override_protocol_content.txt";

    public int style;

    public TextView protocolContent;
    public ImageView logoView;

    public Button cancelButton;
    public Button confirmButton;
    public View buttonGroup;
    /**
     * Holds at most one warning dialog. It is null when none has been created or after the
     * back-press path dismissed it.
     */
    public AlertDialog confirmDialog;
    public TextView titleText2;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            style = intent.getIntExtra(PROTOCOL_STYLE, STYLE_READ_ONLY);
        }

        // When the config turns the agreement off, the caller is told it was accepted and the
        // activity finishes without user input.
        if (!AppUtils.getConfigValue(getApplicationContext(), "lilith_sdk_show_agreement", true)) {
            setResult(Activity.RESULT_OK);
            this.finish();
        }

        setContentView(R.layout.lilith_sdk_abroad_activity_protocol);

        setContentMargins(new Rect(0, 0, 0, 0));

        protocolContent = (TextView) this.findViewById(R.id.protocol_content);
        buttonGroup = findViewById(R.id.btn_group);
        titleText2 = (TextView) findViewById(R.id.protocol_title_text);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        logoView = (ImageView) this.findViewById(R.id.iv_lilith_logo);

        // Read-only style uses the title bar back button and hides accept and decline. Confirm
        // style hides the back button so the user must answer. Any other style value matches
        // neither branch, which leaves the layout defaults and no button listeners.
        if (style == STYLE_READ_ONLY) {
            setLeftButtonVisibility(View.VISIBLE);
            buttonGroup.setVisibility(View.GONE);
        } else if (style == STYLE_CONFIRM) {
            setLeftButtonVisibility(View.GONE);
            buttonGroup.setVisibility(View.VISIBLE);

            cancelButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
        }
        // The English switch only relabels the title and buttons here. The matching English text
        // is picked in the loader thread.
        if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_SHOW_PROTOCOL_EN)) {
            titleText2.setText(R.string.lilith_sdk_abroad_protocol_en_title);
            confirmButton.setText(R.string.lilith_sdk_abroad_common_accept);
            cancelButton.setText(R.string.lilith_sdk_abroad_common_decline);
        }

        // File and resource reads run off the main thread, and only their results are handed back
        // to it.
        new Thread() {
            @Override
            public void run() {
                // A non-empty override text in assets wins. Otherwise, when the logo switch is on,
                // the alternate text is used; when it is off, the English switch picks between the
                // two default texts.
                String text = FileUtils.readAssetString(ProtocolActivity.this, OVERRIDE_CONTENT_FILE);
                if (TextUtils.isEmpty(text)) {
                    if (!StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_SHOW_LILITH_BAN_LOGO)) {
                        text = StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_SHOW_PROTOCOL_EN)?FileUtils.readRawResource(ProtocolActivity.this, R.raw.lilith_sdk_abroad_en_protocol):FileUtils.readRawResource(ProtocolActivity.this, R.raw.lilith_sdk_abroad_protocol);
                    } else {
                        text = FileUtils.readRawResource(ProtocolActivity.this, R.raw.lilith_sdk_abroad_banana_protocol);
                    }
                }

                // The override logo is tried the same way. A null result means it was not loaded,
                // and a drawable chosen by the logo switch is used instead.
                Drawable logo = FileUtils.loadAssetDrawable(ProtocolActivity.this, OVERRIDE_LOGO_FILE, 480);
                if (logo == null) {
                    logo = !StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_SHOW_LILITH_BAN_LOGO)?
                            getResources().getDrawable(R.drawable.lilith_sdk_abroad_logo_title):
                            getResources().getDrawable(R.drawable.lilith_sdk_abroad_banana_logo_title);
                }

                // text and logo are reassigned above, so final copies are needed for the anonymous
                // Runnable to capture them.
                final String a = text;
                final Drawable b = logo;

                // Android views may only be updated on the main thread, so the results are posted
                // to the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        getProtocolContent(ProtocolActivity.this).setText(a);
                        getLogoView(ProtocolActivity.this).setImageDrawable(b);
                        // INVISIBLE rather than GONE keeps the logo's space in the layout.
                        if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)) {
                            getLogoView(ProtocolActivity.this).setVisibility(View.INVISIBLE);
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        }.start();

    }

    /**
     * Dismisses the warning dialog if it is showing and drops the reference, so the next
     * showDialog builds a fresh one. An exception from dismiss is printed, and the field is still
     * cleared.
     */
    private void updateScaleFromRoot() {
        if (!isDialogShowing()) {
            return;
        }

        try {
            confirmDialog.dismiss();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        confirmDialog = null;
    }

    private boolean isDialogShowing() {
        return confirmDialog != null && confirmDialog.isShowing();
    }

    private void showDialog() {
        // This guard stops a decline click from stacking a second dialog on one already showing.
        if (isDialogShowing()) {
            return;
        }

        // The dialog cannot be cancelled and ignores outside touches, so the user must choose
        // return or exit.
        confirmDialog = ValidationUtils.createAlertBuilder(ProtocolActivity.this)

                .setCancelable(false).setMessage(R.string.lilith_sdk_abroad_protocol_warning)
                .setPositiveButton(R.string.lilith_sdk_abroad_common_return, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Return only closes the dialog, and skips that step if the activity is
                        // already finishing.
                        if ((dialog != null) && !isFinishing()) {
                            try {
                                dialog.dismiss();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).setNegativeButton(R.string.lilith_sdk_abroad_common_exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // 发送广播后延迟结束进程
                        final Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(ProtocolActivity.this));
                        // Type 2 on the SDK broadcast action marks an exit. SDK callbacks are
                        // released before the delayed process kill, with a delay of 300.
                        intent.putExtra("type", 2);
                        sendBroadcast(intent);
                        BaseActivity.releaseSdkCallbacks();
                        SdkRuntime.getInstance().killProcessDelayed(300L);
                    }
                }).create();

        confirmDialog.setCanceledOnTouchOutside(false);
        ValidationUtils.setDialogShowListener(confirmDialog, null);
        confirmDialog.show();
    }


    @Override
    public void handleBackPressed() {
        // In confirm style, back toggles the warning dialog instead of leaving, so the screen
        // cannot be closed without an answer. Other styles use the default back handling.
        if (style == STYLE_CONFIRM) {
            if (isDialogShowing()) {
                updateScaleFromRoot();
            } else {
                showDialog();
            }
        } else {
            super.handleBackPressed();
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == cancelButton) {
            showDialog();
        } else if (view == confirmButton) {
            // RESULT_OK tells the caller the terms were accepted. Declining sets no result.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Static accessors that the posted Runnable uses to reach this activity instance's views.
     */
    public static TextView getProtocolContent(final ProtocolActivity activity) {
        return activity.protocolContent;
    }

    public static ImageView getLogoView(final ProtocolActivity activity) {
        return activity.logoView;
    }
}
