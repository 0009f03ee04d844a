/*
 * Two-button dialog with an optional title bar, a title icon, a text body and a slot for extra
 * views, all built from one inflated layout. The constructor inflates the layout and binds the
 * view fields in initViews. After that, the fluent setters change text, weights and visibility and
 * return the dialog so calls can be chained. Each click handler reads its listener field at click
 * time, so a listener set after construction still applies. Clicks never dismiss the dialog, so
 * listeners must do that themselves.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonDialog extends BaseDialog {
    /**
     * Bound once by initViews; every setter below dereferences these fields.
     */
    public View titleLayout;
    public TextView titleView;
    public ImageView titleRightButton;
    public TextView contentView;
    public Button leftButton;
    public Button rightButton;
    public ViewGroup contentWrapper;

    public ButtonClickListener titleRightListener;
    public ButtonClickListener leftListener;
    public ButtonClickListener rightListener;

    /**
     * Integer chosen by the caller and carried with the dialog; within this class only getTag
     * reads it.
     */
    public int tag;

    /**
     * Type codes passed to ButtonClickListener: the left button reports TYPE_LEFT, the right
     * button TYPE_RIGHT, and the title icon TYPE_NONE.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LEFT = 1;
    public static final int TYPE_RIGHT = 2;
    public static final int TYPE_TITLE = 3;

    public CommonDialog(Context context) {
        this(context,
                R.dimen.lilith_sdk_common_dialog_width,
                R.dimen.lilith_sdk_common_dialog_height);
    }

    /**
     * width and height are dimension resource IDs, not pixels. A value of 0 or less means
     * WRAP_CONTENT for that side.
     */
    public CommonDialog(Context context, int width, int height) {
        super(context, R.style.Lilith_SDK_Common_Dialog);
        initViews(context, width, height);
    }

    public CommonDialog setCancelCallback(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    public CommonDialog setTitleRightListener(ButtonClickListener listener) {
        this.titleRightListener = listener;
        return this;
    }

    /**
     * Null or empty text keeps the label from the layout, but the listener is always replaced, so
     * passing a null listener leaves the button with no action.
     */
    public CommonDialog setLeftButton(CharSequence text, ButtonClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            leftButton.setText(text);
        }
        this.leftListener = listener;
        return this;
    }

    public CommonDialog setRightButton(CharSequence text, ButtonClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            rightButton.setText(text);
        }
        this.rightListener = listener;
        return this;
    }

    /**
     * Resolves the string resource and delegates; an unknown id makes getString throw.
     */
    public CommonDialog setLeftButton(int resId, ButtonClickListener listener) {
        return setLeftButton(getContext().getString(resId), listener);
    }

    public CommonDialog setRightButton(int resId, ButtonClickListener listener) {
        return setRightButton(getContext().getString(resId), listener);
    }

    /**
     * Applied only when both weights are positive; otherwise the buttons are left as they are. The
     * casts assume both buttons sit in a LinearLayout. For example, (1, 2) gives the right button
     * two of every three units of space the row shares out by weight.
     */
    public CommonDialog setButtonWeights(float left, float right) {
        if (left > 0 && right > 0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftButton.getLayoutParams();
            lp.weight = left;
            leftButton.setLayoutParams(lp);

            lp = (LinearLayout.LayoutParams) rightButton.getLayoutParams();
            lp.weight = right;
            rightButton.setLayoutParams(lp);
        }
        return this;
    }

    public CommonDialog setTitleText(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            titleView.setText(text);
        }
        return this;
    }

    public CommonDialog setTitleText(int resId) {
        return setTitleText(getContext().getString(resId));
    }

    public CommonDialog setContent(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            contentView.setText(text);
        }
        return this;
    }

    public CommonDialog setContent(int resId) {
        return setContent(getContext().getString(resId));
    }

    /**
     * A null view or null params is ignored. Views are appended after whatever contentWrapper
     * already holds.
     */
    public CommonDialog addCustomView(View view, ViewGroup.LayoutParams params) {
        if (view == null || params == null) {
            return this;
        }

        contentWrapper.addView(view, params);

        return this;
    }

    public void initViews(Context context, int width, int height) {
        if (context == null) {
            return;
        }

        // A dimension id such as lilith_sdk_common_dialog_width becomes its pixel size; 0 becomes
        // WRAP_CONTENT.
        int realWidth = (width > 0 ? context.getResources().getDimensionPixelSize(width) : ViewGroup.LayoutParams.WRAP_CONTENT);
        int realHeight = (height > 0 ? context.getResources().getDimensionPixelSize(height) : ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so getLayoutParams usually returns null and the
        // computed size is used instead.
        View contentView = inflater.inflate(R.layout.lilith_sdk_common_dialog, null);

        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(realWidth, realHeight);
        }
        setContentView(contentView, params);

        // The back key cancels the dialog and fires the listener from setCancelCallback. Touches
        // outside the dialog do not cancel it.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        titleLayout = findViewById(R.id.title_layout);
        titleView = (TextView) findViewById(R.id.title);
        titleRightButton = (ImageView) findViewById(R.id.btn_title_right);
        this.contentView = (TextView) findViewById(R.id.content);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        contentWrapper = (ViewGroup) findViewById(R.id.content_wrapper);

        Window window = getWindow();
        if (window != null) {
            // The window wraps its content and is centred; the fixed size is set on the content
            // view, not on the window.
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleRightListener != null) {
                    titleRightListener.onButtonClick(CommonDialog.this, TYPE_NONE);
                }
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftListener != null) {
                    leftListener.onButtonClick(CommonDialog.this, TYPE_LEFT);
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightListener != null) {
                    rightListener.onButtonClick(CommonDialog.this, TYPE_RIGHT);
                }
            }
        });

    }

    public interface ButtonClickListener {
        void onButtonClick(CommonDialog dialog, int type);
    }

    /**
     * Walks the ContextWrapper chain to find the hosting Activity, because a themed dialog's
     * context can be a wrapper around it. The Activity is finished unless it is already finishing.
     * A context that is neither an Activity nor a wrapper around one is left alone.
     */
    public void closeActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public int getTag() {
        return tag;
    }

    public CommonDialog setTag(int tag) {
        this.tag = tag;
        return this;
    }

    /**
     * vis is a View visibility constant such as View.GONE and is passed straight to the view.
     */
    public CommonDialog setLeftButtonVisibility(int vis){
        leftButton.setVisibility(vis);
        return this;
    }

    public CommonDialog setTitleRightVisibility(int vis){
        titleRightButton.setVisibility(vis);
        return this;
    }

    public CommonDialog setRightButtonVisibility(int vis){
        rightButton.setVisibility(vis);
        return this;
    }

    public CommonDialog setTitleVisibility(int vis){
        titleLayout.setVisibility(vis);
        return this;
    }

}
