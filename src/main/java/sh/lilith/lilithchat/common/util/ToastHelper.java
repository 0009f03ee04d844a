/*
 * Shows short messages through one shared toast with a custom text layout, built lazily from the
 * SDK app context and always shown on the main thread.
 */
package sh.lilith.lilithchat.common.util;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.DensityUtils;

public class ToastHelper {
    /**
     * A single toast and its view are reused, so a new message replaces the text of the one on
     * screen.
     */
    private static Toast toast;
    private static TextView toastView;

    public static void showToast(final String message) {
        if (message == null || message.isEmpty())
            return;

        ensureToast();

        // Still null when the SDK has no app context yet; the message is then dropped.
        if (toast == null) {
            Logger.d("sToast is null, will not show toast...");
            return;
        }

        // Views may only be changed on the main thread, so calls from other threads are posted
        // there.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            toastView.setText(message);
            toast.show();
        } else {
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    toastView.setText(message);
                    toast.show();
                }
            });
        }
    }

    /**
     * Double-checked, so concurrent first callers build the toast once; it stays null until an app
     * context exists.
     */
    public static void ensureToast() {
        if (toast == null) {
            synchronized (ToastHelper.class) {
                if (toast == null) {
                    Context context = LilithChatInternal.getAppContext();
                    if (context != null) {
                        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                        toastView = (TextView) LayoutInflater.from(context).inflate(R.layout.lilithchat_sdk_layout_toast, null);
                        toast.setView(toastView);
                        // Anchored bottom-center and lifted 80 dp from the bottom edge.
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 80.0F));
                    }
                }
            }
        }
    }
}
