/*
 * Gives SDK screens a shared frame: a root container, a title bar with text, a divider, left and
 * right buttons, and a content container. onCreate picks a frame layout resource and finds the
 * views. It optionally multiplies the root's scale by an intent extra and caches the result in
 * contentScaleX and contentScaleY. After that, the overridden setContentView methods place
 * subclass layouts inside the content container instead of replacing the frame. The back key and
 * the left button both go through handleBackPressed; the right button starts hidden and calls
 * onRightButtonClick.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;

/**
 * 有标题栏的公共Activity
 * 包括：可设置的：背景（全局背景以及标题栏局部背景）、内容间距、标题、左右按钮，
 */
public class CommonTitleActivity extends com.galnotra.sdk.base.BaseActivity {
    /**
     * Intent extra holding a float factor that multiplies the root container's current scale.
     */
    public static final String EXTRA_APPENDED_SCALE = "appended_scale";

    /**
     * 界面根容器
     */
    public FrameLayout contentRoot;
    /**
     * 标题栏容器
     */
    public FrameLayout titleBar;
    /**
     * 标题
     */
    public TextView titleText;
    /**
     * 分割线
     */
    public View divider;
    /**
     * 主界面容器
     */
    public FrameLayout contentContainer;
    public View leftButton;

    public View rightButton;

    /**
     * 默认是1
     */
    public float contentScaleX = 1.0f;
    /**
     * Cached copies of the root's scale, refreshed in onCreate and on configuration changes; they
     * stay 1.0 below Honeycomb or without a root view.
     */
    public float contentScaleY = 1.0f;

    /**
     * 获取内容部分的LayoutParams。
     *
     * @return null表示使用默认的界面
     */
    public ViewGroup.LayoutParams getContentLayoutParams() {
        // Returning custom params makes onCreate inflate the titled layout and apply these params
        // to it; the fullscreen layout ignores them.
        return null;
    }

    /**
     * 是否使用全屏布局
     * @return false 使用带标题栏的布局
     */
    public boolean isFullscreen() {
        return false;
    }

    /**
     * 返回true时隐藏标题栏
     */
    public boolean shouldShowTitleBar() {
        // Returning true hides the title bar even when setContentWithTitle asks for it.
        return false;
    }

    /**
     * 由系统在配置信息发生变化时调用。
     *
     * @param newConfig 系统变化后新的配置信息
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The scale is read again so the cached values match the root after rotation.
        updateScaleFromRoot();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewGroup.LayoutParams layoutParams = getContentLayoutParams();

        if (layoutParams == null) {
            //没有自定义LayoutParams时直接使用布局资源
            final int resId = !isFullscreen() ?
                    R.layout.lilith_sdk_dialog_activity_common_title :
                    R.layout.lilith_sdk_dialog_activity_common_fullscreen;
            // super is called because this class's own setContentView overrides put views into the
            // content container, which does not exist yet.
            super.setContentView(resId);
        } else {
            // Inflate the title layout so that the custom LayoutParams can be applied to it.
            if (!isFullscreen()) {
                super.setContentView(
                        LayoutInflater.from(this).
                                inflate(R.layout.lilith_sdk_dialog_activity_common_title, null),
                        layoutParams);
            } else {
                super.setContentView(R.layout.lilith_sdk_dialog_activity_common_fullscreen);
            }
        }

        // Find the content root.
        contentRoot = (FrameLayout) findViewById(R.id.root);

        // Pick up the title bar.
        titleBar = (FrameLayout) findViewById(R.id.title);

        // Pick up the title text.
        titleText = (TextView) findViewById(R.id.title_text);

        // Pick up the divider.
        divider = findViewById(R.id.divider);

        // Pick up content container view.
        contentContainer = (FrameLayout) findViewById(R.id.content);

        // Assign the leading button.
        leftButton = findViewById(R.id.btn_left);

        // Assign the trailing button
        rightButton = findViewById(R.id.btn_right);

        if (leftButton != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left button follows the same path as the back key.
                    handleBackPressed();
                }
            });
        }

        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRightButtonClick();
                }
            });
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Scale the content root by the scale passed in the intent.
            if (intent.hasExtra(EXTRA_APPENDED_SCALE)) {
                float appendedScale = intent.getFloatExtra(EXTRA_APPENDED_SCALE, 1.0f);

                // setScaleX and getScaleX exist only from API 11. For example, an extra of 0.8 on
                // a root at scale 1.0 gives 0.8 on both axes.
                if (contentRoot != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    float scaleX = appendedScale * contentRoot.getScaleX();
                    float scaleY = appendedScale * contentRoot.getScaleY();

                    contentRoot.setScaleX(scaleX);
                    contentRoot.setScaleY(scaleY);
                }
            }
        }

        // Must run after the intent scale is applied, so the cached fields include it.
        updateScaleFromRoot();

        // The right button starts hidden; subclasses show it with setRightButtonVisibility.
        setRightButtonVisibility(View.GONE);
        setRootBackgroundColor(getResources().getColor(R.color.lilith_sdk_common_background));
    }

    public void handleBackPressed(){
        // Calls the base class directly; onBackPressed here calls this method, so calling it again
        // would recurse.
        super.onBackPressed();
    }

    public void onRightButtonClick(){
    }

    /**
     * 相应的contentScaleX和contentScaleY在界面初始以及屏幕旋转事件中进行同步更新：
     * 1) onCreate
     * 2) onConfigurationChanged
     * <p/>
     * 需要注意如果在相应的事件之前修改了contentRoot的缩放值，那么这个值应该在修改后进行同步更新。
     */
    private void updateScaleFromRoot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (contentRoot != null) {
                contentScaleX = contentRoot.getScaleX();
                contentScaleY = contentRoot.getScaleY();
            }
        }
    }

    /**
     * Must not run before onCreate has found titleBar and contentContainer.
     */
    private void setContentWithTitle(View contentView, boolean bShowTitle) {
        // Hide / show the title bar when needed.
        titleBar.setVisibility(bShowTitle && !shouldShowTitleBar() ? View.VISIBLE : View.GONE);

        if (contentView == null) {
            return;
        }

        // Empty the content container first and append the content view to it.
        contentContainer.removeAllViews();
        // The earlier removeAllViews keeps the container holding a single content view.
        contentContainer.addView(contentView);
    }

    public void setTitleTextSize(int unit, float size) {
        titleText.setTextSize(unit, size);
    }

    public void setContentMargins(final Rect r) {
        if (r == null) {
            return;
        }

        if(contentContainer == null) return;
        // All four margins are overwritten from the rect; when the container has no params yet,
        // match-parent FrameLayout params are created.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT /*width*/, FrameLayout.LayoutParams.MATCH_PARENT /*height*/);
        }

        lp.leftMargin = r.left;
        lp.topMargin = r.top;
        lp.rightMargin = r.right;
        lp.bottomMargin = r.bottom;

        contentContainer.setLayoutParams(lp);
    }

    public void setRootBackground(Drawable d) {
        contentRoot.setBackgroundDrawable(d);
    }

    /**
     * Set the title which can be changed in runtime.
     *
     * @param s The title text.
     */
    public void setTitleText(CharSequence s) {
        titleText.setText(s);
    }

    public void setTitleBarBackground(Drawable d) {
        titleBar.setBackgroundDrawable(d);
    }

    public void setRootBackgroundColor(int color) {
        contentRoot.setBackgroundColor(color);
    }

    public void setRootBackgroundResource(int resId) {
        contentRoot.setBackgroundResource(resId);
    }

    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }

    public void setLeftButtonVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    public void setRightButtonVisibility(int visibility) {
        if (rightButton != null) {
            rightButton.setVisibility(visibility);
        }
    }

    /**
     * 设置标题栏的背景颜色。
     *
     * @param color The color to be set.
     */
    public void setTitleBarBackgroundColor(int color) {
        titleBar.setBackgroundColor(color);
    }

    /**
     * 设置标题栏的背景资源。
     *
     * @param resId The resource to be set.
     */
    public void setTitleBarBackgroundResource(int resId) {
        titleBar.setBackgroundResource(resId);
    }

    /**
     * 设置标题文字颜色。
     *
     * @param color The color to be set.
     */
    public void setTitleTextColor(int color) {
        titleText.setTextColor(color);
    }

    /**
     * 通过字符串资源设置标题文字。
     *
     * @param resId The resource to be set.
     */
    public void setTitleTextResource(int resId) {
        titleText.setText(resId);
    }

    /**
     * 设置标题文字的显示或隐藏。
     *
     * @param visibility View.VISIBLE or View.GONE.
     */
    public void setTitleTextVisibility(int visibility) {
        titleText.setVisibility(visibility);
    }

    public float getContentScaleX() {
        return contentScaleX;
    }

    public float getContentScaleY() {
        return contentScaleY;
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    @Override
    public void setContentView(int layoutid) {
        // The layout is inflated without a parent and then placed inside the content container
        // under the title bar.
        View contentView = getLayoutInflater().inflate(layoutid, null);
        setContentWithTitle(contentView, true);
    }

    @Override
    public void setContentView(View view) {
        setContentWithTitle(view, true);
    }
}
