/*
 * A listener is registered on create. It takes result events 22 and 5, where args[0] is the
 * success flag and args[1] an int error code. Event 22 only prompts for the code. Event 5 sends
 * the broadcast and finishes. Any failure writes the error code into statusText. Both buttons do
 * nothing while the phone field is blank.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.AssociateHandler;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RequestSender;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.ThreadedUpdateListener;
import com.galnotra.sdk.base.BaseActivity;

/**
 * Associates a phone number with the current account: the number gets a verification code
 * (request 22 through RequestSender), then number and code are checked by AssociateHandler
 * (request 5). On success broadcast type 17 carries the number ("phone_num"), which reaches the
 * game as onMobileAssociated, and the page closes; failures show the error code.
 */
public class PhoneAssociateActivity extends BaseActivity implements View.OnClickListener {

    public EditText phoneEdit;
    public EditText codeEdit;
    public Button sendButton;
    public Button confirmButton;
    public TextView statusText;

    /**
     * This is created per screen; the request it sends reports back as event 5.
     */
    private final AssociateHandler associateHandler = new AssociateHandler();

    // Kept in a field: the event registry only holds listeners weakly.
    private final ThreadedUpdateListener associateListener = new ThreadedUpdateListener() {
        @Override
        public void onUpdate(int what, Object[] args) {
            // Events other than the two requests started here are ignored.
            if (what != 22 && what != 5) {
                return;
            }
            // Anything other than Boolean.TRUE in args[0], or an empty args, counts as a failure.
            boolean success = args.length > 0 && Boolean.TRUE.equals(args[0]);
            if (!success) {
                // A missing or non-Integer args[1] shows -1 as the code.
                int code = args.length > 1 && args[1] instanceof Integer ? (Integer) args[1] : -1;
                statusText.setText(getString(R.string.lilith_sdk_err_connection, String.valueOf(code)));
            } else if (what == 22) {
                statusText.setText(R.string.lilith_sdk_new_input_verification_code);
            } else {
                // The number is read from the field when the result arrives, not kept from when
                // the code was sent.
                onAssociated(phoneEdit.getText().toString().trim());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        phoneEdit = new EditText(this);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        sendButton = new Button(this);
        sendButton.setText(R.string.lilith_sdk_new_send_again);
        codeEdit = new EditText(this);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setHint(R.string.lilith_sdk_new_input_verification_code);
        confirmButton = new Button(this);
        confirmButton.setText(R.string.lilith_sdk_confirm);
        statusText = new TextView(this);
        // Views are stacked in this order, each full width.
        View[] views = {phoneEdit, sendButton, codeEdit, confirmButton, statusText};
        for (View view : views) {
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
        sendButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Registered here and removed in onDestroy.
        addActivityListener(associateListener);
    }

    @Override
    public void onClick(View v) {
        String phone = phoneEdit.getText().toString().trim();
        // A blank number ignores both buttons, so neither request is sent.
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        if (v == sendButton) {
            ((RequestSender) SdkRuntime.getInstance().getHandler(3)).requestAssociation(phone);
        } else if (v == confirmButton) {
            // The code is sent trimmed and may be empty; checking it is left to the request.
            associateHandler.verifyAssociateCode(phone, codeEdit.getText().toString().trim());
        }
    }

    private void onAssociated(String phone) {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 17);
        intent.putExtra("phone_num", phone);
        // The screen closes only after the broadcast, so the game hears about the number first.
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before super.onDestroy, so no result reaches the screen after it
        // is torn down.
        removeActivityListener(associateListener);
        super.onDestroy();
    }
}
