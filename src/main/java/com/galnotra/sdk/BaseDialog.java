/*
 * Base dialog that ties showing and dismissing to an Activity held through a weak reference. Every
 * show, dismiss, cancel and key callback goes through an overridable hook method before any
 * listener a caller sets. Each constructor runs init, which installs the wrapping listeners and
 * applies the immersive flag. In immersive mode FLAG_NOT_FOCUSABLE is added before showing, and
 * onShow copies the activity's system UI visibility onto the dialog before clearing that flag
 * again.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galnotra.sdk.common.util.LLog;

import java.lang.ref.WeakReference;

/**
 * 弹框基类
 */
public class BaseDialog extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {

    public static final String TAG = "BaseDialog";

    // 返回键设置
    public boolean backEnabled = false;
    // 沉浸式状态栏
    public boolean immersive = false;

    // 弱引用
    public WeakReference<Context> contextRef;

    /**
     * 根据上下文获取当前acti
     *
     * @return 当前activity
     */
    public Activity getActivity() {
        // Null if the dialog was built with a non-Activity context or the Activity has been
        // garbage collected; show and dismiss then do nothing.
        if (this.contextRef == null) {
            return null;
        }

        Context context = this.contextRef.get();
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            return null;
        }
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.init(context);
    }

    public BaseDialog(Context context, boolean cancelable,
                      OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.init(context);
    }

    public BaseDialog(Context context) {
        super(context);
        this.init(context);
    }

    /**
     * Called from every constructor, so a subclass override runs before the subclass constructor
     * body; any setting read here, such as immersive, must be set inside the override before
     * calling super.init.
     */
    public void init(Context context) {
        this.contextRef = new WeakReference<>(context);

        // Passing null still installs the wrapping listeners below, so the onCancel, onShow, onKey
        // and onDismiss hooks fire from the start.
        this.setOnCancelListener(null);
        this.setOnShowListener(null);
        this.setOnKeyListener(null);
        this.setOnDismissListener(null);

        this.applyImmersive();
    }

    /**
     * 设置返回键功能
     *
     * @param enabled
     */
    public void setBackEnabled(boolean enabled) {
        this.backEnabled = enabled;
    }

    /**
     * 处理沉浸式
     */
    public void applyImmersive() {
        // Takes effect only if immersive is already true when init runs; calling setImmersive
        // after construction does not add the flag here, though onShow still acts on it.
        if (this.immersive && android.os.Build.VERSION.SDK_INT >= 19) {
            //-* *- 沉浸式
            Window window = this.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    /**
     * 设置沉浸式
     *
     * @param immersive ture 启用，false关闭
     */
    public void setImmersive(boolean immersive) {
        this.immersive = immersive;
    }

    @Override
    public void dismiss() {
        // Skips dismissing when nothing is showing or when the owning Activity is gone or
        // finishing; exceptions from the framework dismiss are logged instead of thrown.
        if (!isShowing()) {
            return;
        }

        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            super.dismiss();
        } catch (Exception e) {
            LLog.w(TAG, "dismiss:", e);
        }
    }

    /**
     * 子类可继承
     *
     * @param dialogInterface
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        Activity activity = this.getActivity();
        // 启用返回将销毁当前activity
        if (this.backEnabled && activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        if (this.immersive && android.os.Build.VERSION.SDK_INT >= 19) {
            //-* *- 沉浸式
            Window window = this.getWindow();
            if (window != null) {
                // Copying the Activity's decor view flags keeps the dialog window in step with the
                // host's system bars; the not-focusable flag from applyImmersive is cleared only
                // after this copy.
                if (this.getActivity() != null) {
                    //去除底栏
                    try {
                        window.getDecorView().setSystemUiVisibility(this.getActivity().getWindow().getDecorView().getSystemUiVisibility());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    public void setOnCancelListener(final OnCancelListener cancelListener) {

        // Each setter wraps the caller's listener so the BaseDialog hook runs first, and the
        // framework keeps only this wrapper.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Should capture the onCancel call in onCancel(DialogInterface) .
                BaseDialog.this.onCancel(dialogInterface);
                if (cancelListener != null) {
                    cancelListener.onCancel(dialogInterface);
                }
            }
        });
    }

    @Override
    public void setOnDismissListener(final OnDismissListener dismissListener) {
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Should capture the onDismiss call in onDismiss(DialogInterface) .
                BaseDialog.this.onDismiss(dialogInterface);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            }
        });
    }

    @Override
    public void setOnKeyListener(final OnKeyListener keyListener) {
        super.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Should capture the onKey call in onKey(DialogInterface, int, KeyEvent) .
                boolean handled = BaseDialog.this.onKey(dialogInterface, i, keyEvent);
                // The hook always runs, but its return value counts only when no caller listener
                // is set; otherwise the caller's answer is returned.
                if (keyListener != null) {
                    return keyListener.onKey(dialogInterface, i, keyEvent);
                } else {
                    return handled;
                }
            }
        });
    }

    @Override
    public void setOnShowListener(final OnShowListener showListener) {
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Should capture the onShow call in onShow(DialogInterface) .
                BaseDialog.this.onShow(dialogInterface);
                if (showListener != null) {
                    showListener.onShow(dialogInterface);
                }
            }
        });
    }

    @Override
    public void show() {
        // Same guards as dismiss: a second show on a dialog that is already showing, or a missing
        // or finishing Activity, returns without showing.
        if (this.isShowing()) {
            return;
        }

        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            super.show();
        } catch (Exception e) {
            LLog.w(TAG, "show:", e);
        }
    }
}
