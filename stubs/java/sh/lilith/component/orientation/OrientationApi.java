// Stand-in for the maker's orientation component (sh.lilith.component.orientation): follows the device's
// physical orientation through the platform's OrientationEventListener (not on the brands a listener
// disables) and tells the listeners when it, the configuration's orientation or the requested one changes.
package sh.lilith.component.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.util.Set;

import sh.lilith.component.base.Component;
import sh.lilith.component.base.Components;

public class OrientationApi extends Component<OrientationApi.OrientationComponentListener> {
    public static final Components.Key<OrientationApi> API = new Components.Key<OrientationApi>() {
        @Override
        public OrientationApi create(Activity activity) {
            return new OrientationApi();
        }
    };

    public interface OrientationComponentListener {
        void onDeviceOrientationChanged(int deviceOrientation);

        Set<String> getDisabledBrands();

        void onRequestedOrientationChanged(int orientation);

        void onConfigurationOrientationChanged(int configurationOrientation);

        void onActualOrientationChanged(int actualOrientation);
    }

    private OrientationEventListener sensor;
    private int deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private int actualOrientation;
    private int requestedOrientation;

    /** The device's physical orientation as an ActivityInfo.SCREEN_ORIENTATION_* value. */
    public int getDeviceOrientation() {
        return deviceOrientation;
    }

    /** The configuration's orientation: Configuration.ORIENTATION_PORTRAIT (1) or _LANDSCAPE (2). */
    public int getActualOrientation() {
        return activity != null ? activity.getResources().getConfiguration().orientation : actualOrientation;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        actualOrientation = getActualOrientation();
        requestedOrientation = activity.getRequestedOrientation();
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (sensor == null && !brandDisabled()) {
            sensor = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int degrees) {
                    onDegrees(degrees);
                }
            };
            if (sensor.canDetectOrientation()) {
                sensor.enable();
            }
        }
    }

    private boolean brandDisabled() {
        for (OrientationComponentListener l : listeners) {
            Set<String> brands = l.getDisabledBrands();
            if (brands != null) {
                for (String brand : brands) {
                    if (brand != null && brand.equalsIgnoreCase(Build.BRAND)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void onDegrees(int degrees) {
        int orientation;
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        } else if (degrees >= 315 || degrees < 45) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (degrees < 135) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (degrees < 225) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (orientation != deviceOrientation) {
            deviceOrientation = orientation;
            for (OrientationComponentListener l : listeners) {
                l.onDeviceOrientationChanged(orientation);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        for (OrientationComponentListener l : listeners) {
            l.onConfigurationOrientationChanged(newConfig.orientation);
        }
        if (newConfig.orientation != actualOrientation) {
            actualOrientation = newConfig.orientation;
            for (OrientationComponentListener l : listeners) {
                l.onActualOrientationChanged(actualOrientation);
            }
        }
        int requested = activity.getRequestedOrientation();
        if (requested != requestedOrientation) {
            requestedOrientation = requested;
            for (OrientationComponentListener l : listeners) {
                l.onRequestedOrientationChanged(requested);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (sensor != null) {
            sensor.disable();
            sensor = null;
        }
    }
}
