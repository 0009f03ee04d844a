/*
 * Horizontal row built in code: a checkbox followed by a tappable terms label. Tapping the label
 * only opens ProtocolV2Activity to show the terms. Tapping it never ticks the box; the checked
 * state is read through getChecked.
 */
package com.galnotra.sdk.abroad.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;

/**
 * Protocol consent row of the login chooser: a checkbox, and a label that opens the protocol
 * screen. The login buttons stay blocked until the box is checked.
 */
public class ProtocolWidget extends LinearLayout {

    /**
     * Only this box's state counts as consent; the label never changes it.
     */
    private final CheckBox checkBox;

    /**
     * Inflating from XML goes through this constructor; the attrs are passed on to LinearLayout
     * and the children are added in code.
     */
    public ProtocolWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        checkBox = new CheckBox(context);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView label = new TextView(context);
        label.setText(R.string.lilith_sdk_abroad_protocol_terms);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ProtocolV2Activity.class);
                // The protocol screen opens in confirm-only style and is told not to use its
                // callback, so closing it changes nothing here.
                intent.putExtra(ProtocolV2Activity.KEY_PROTOCOL_STYLE, ProtocolV2Activity.STYLE_CONFIRM_ONLY);
                intent.putExtra(ProtocolV2Activity.KEY_PROTOCOL_USE_CALLBACK, false);
                // This starts from the widget's own context, which is the chooser screen that
                // holds it.
                getContext().startActivity(intent);
            }
        });
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reads the box directly, so the value reflects the last tap with no stored copy.
     */
    public boolean getChecked() {
        return checkBox.isChecked();
    }
}
