/*
 * Keeps a system Vibrator obtained from the context passed to init and runs timed vibrations on
 * it; the lazily created single instance holds that context only weakly.
 */
package sh.lilith.lilithchat.react.common;

import android.content.Context;
import android.os.Vibrator;

import java.lang.ref.WeakReference;

public class VibratorHelper extends ReactContextHolder {
    private Vibrator vibrator;

    private WeakReference<Context> contextRef;

    private static volatile VibratorHelper instance = null;

    public static VibratorHelper getInstance() {
        if (instance == null) {
            synchronized (VibratorHelper.class) {
                if (instance == null) {
                    instance = new VibratorHelper();
                }
            }
        }
        return instance;
    }

    private VibratorHelper() {

    }

    public void init(Context context) {
        contextRef = new WeakReference<>(context);
        if (contextRef.get() != null) {
            vibrator = (Vibrator)contextRef.get().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Does nothing until init has found a vibrator; time is in milliseconds.
     */
    public void vibrate(long time) {
        if (vibrator != null) {
            vibrator.vibrate(time);
        }
    }
}
