/*
 * Forwards device queries to the imported DeviceUtils, reads the external storage root, and
 * answers whether shared storage is reached by path and whether image import is off.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galnotra.sdk.common.util.DeviceUtils;

/** Device facts, as the account SDK's {@link DeviceUtils} reads them. */
public class DeviceUtil {
    public static String getCpuAbi() {
        return DeviceUtils.retrieveDeviceAbi();
    }

    public static String fetchGoogleAid(Context context) {
        return DeviceUtils.getGoogleAdId(context);
    }

    public static String getSdcardRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getOsVersion() {
        return DeviceUtils.getOSVersion();
    }

    public static String getAndroidId(Context context) {
        return DeviceUtils.getAndroidId(context);
    }

    public static String getDeviceId(Context context) {
        return DeviceUtils.getDeviceId(context);
    }

    public static String getMacAddress(Context context) {
        return DeviceUtils.getMacAddress(context);
    }

    /** Whether shared storage is reached by file paths (before Android 10, or opted out of scoped storage). */
    public static boolean usesLegacyStorage() {
        // The short-circuit keeps isExternalStorageLegacy, added in Android 10, from being called
        // on older versions, where it doesn't exist.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
    }

    /** Images can't be imported to the app's Pictures folder while external storage is not mounted. */
    public static boolean isImageImportDisabled() {
        // Depends only on FileUtils.isExternalStorageMounted.
        return !FileUtils.isExternalStorageMounted();
    }
}
