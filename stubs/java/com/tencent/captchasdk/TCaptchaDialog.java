// Stand-in for the Tencent captcha SDK (com.tencent.captchasdk): a plain dialog in place of the web captcha; "Verify" answers ret 0 with a ticket made here, closing it answers ret -1001.
package com.tencent.captchasdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class TCaptchaDialog extends Dialog {
    /** ret of a captcha the user closed. */
    private static final int RET_CANCELLED = -1001;

    private final String appId;
    private final TCaptchaVerifyListener listener;
    private boolean answered;

    /**
     * params is ignored here, unlike the SDK, which reads it as the captcha's JSON options.
     */
    public TCaptchaDialog(Context context, String appId, TCaptchaVerifyListener listener, String params) {
        super(context);
        this.appId = appId;
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button verify = new Button(context);
        verify.setText("Verify");
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(0);
            }
        });
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(RET_CANCELLED);
            }
        });
        layout.addView(verify);
        layout.addView(close);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer(RET_CANCELLED);
            }
        });
    }

    private void answer(int ret) {
        if (answered) {
            return;
        }
        answered = true;
        JSONObject result = new JSONObject();
        try {
            result.put("ret", ret);
            result.put("appid", appId);
            if (ret == 0) {
                result.put("ticket", "t03" + UUID.randomUUID().toString().replace("-", ""));
                result.put("randstr", "@" + UUID.randomUUID().toString().substring(0, 8));
            } else {
                result.put("errorMessage", "user cancel");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        dismiss();
        if (listener != null) {
            listener.onVerifyCallback(result);
        }
    }
}
