/*
 * Centered, wrap-content loading dialog with a message and a loading image. It is shown in
 * immersive mode and can be cancelled with the back key but not by touching outside. Its animation
 * starts when the dialog shows and stops when it is dismissed, driven by the BaseDialog show and
 * dismiss hooks.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 加载中弹框
 */
public class LoadingDialog extends BaseDialog {

    public ImageView loadingView;
    public TextView messageView;

    public LoadingDialog(Context context) {
        // backEnabled false means a cancel only closes the dialog and does not forward to the
        // Activity's back handling.
        this(context, false);
    }

    public LoadingDialog(Context context, boolean backEnabled) {
        super(context, R.style.Lilith_SDK_Common_Dialog);
        this.setBackEnabled(backEnabled);
    }

    public LoadingDialog setMessage(int id) {

        this.messageView.setText(id);
        return this;
    }

    public LoadingDialog setMessage(CharSequence message) {

        this.messageView.setText(message);
        return this;

    }

    @Override
    public void init(Context context) {
        // Must come before super.init, which applies the immersive flag based on this value.
        this.setImmersive(true);
        super.init(context);

        // The content view is set here so that messageView and loadingView exist before any
        // setMessage call; the setters return this for chaining.
        this.setContentView(R.layout.lilith_sdk_dialog_loading);

        this.messageView = (TextView) this.findViewById(R.id.text);
        this.loadingView = (ImageView) this.findViewById(R.id.loading);

        Window window = this.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            window.setGravity(Gravity.CENTER);
        }

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    public LoadingDialog setMessageVisibility(int visibility) {
        this.messageView.setVisibility(visibility);
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        Drawable drawable = this.loadingView.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable anim = (Animatable) drawable;
            // Stops only a running animation; a drawable that is not Animatable is left alone.
            if (anim.isRunning()) {
                anim.stop();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);
        Drawable drawable = this.loadingView.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable anim = (Animatable) drawable;
            if (!anim.isRunning()) {
                anim.start();
            }
        }
    }
}
