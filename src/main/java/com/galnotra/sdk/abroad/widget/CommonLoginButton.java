/*
 * Plain centred button used for every login type.
 */
package com.galnotra.sdk.abroad.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

/**
 * Button of one login type on the login chooser; the strategy sets its background, text and
 * colour.
 */
public class CommonLoginButton extends Button {

    public CommonLoginButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // Turning off all caps keeps the label's case as it is in the string resource.
        setAllCaps(false);
    }
}
