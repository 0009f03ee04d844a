/*
 * Builds the address of the park way JSON for an environment id as host, then /park/parkway/, then
 * the id, then .json. Two boolean settings read through SdkConfigHelper pick the host from four
 * constants, unless the app defines a string resource that replaces it. An empty string signals a
 * missing context or id.
 */
package com.galnotra.sdk.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

/**
 * Builds the URL of the park way config file for the current region and host brand.
 */
public class ParkWayUrlBuilder {
    private static final String GL_HOST_PRIMARY = "https://imv2-gl.gamehost-one.example";
    private static final String HOST_PRIMARY = "https://imv2.gamehost-one.example";

    private static final String GL_HOST_SECONDARY = "https://imv2-gl.gamehost-two.example";
    private static final String HOST_SECONDARY = "https://imv2.gamehost-two.example";

    private static final String PARKWAY_PATH = "/park/parkway/";

    /**
     * Example: with both flags false, no override and id prod, the result is HOST_PRIMARY followed
     * by /park/parkway/prod.json. A null context or empty id returns an empty string rather than
     * null.
     */
    public static String buildParkWayUrl(Context mContext, String parkWayEnvId) {
        if (mContext == null) {
            Log.d("ConstantsHelper", "=== context is null ===");
            return "";
        }

        if (TextUtils.isEmpty(parkWayEnvId)) {
            Log.e("ConstantsHelper", "=== parkWayEnvId 请检查参数是否为空 ===");
            return "";
        }

        // Both flags read false when the setting is absent, which selects the primary non-global
        // host.
        boolean isGlobal = SdkConfigHelper.getBoolean(mContext, "lilith_sdk_is_foreign", false);
        boolean useSecondaryHost = SdkConfigHelper.getBoolean(mContext, "lilith_sdk_is_far_light", false);
        // The app's config string lilith_sdk_park_way_host, when set, names the host instead.
        String baseUrl = getStringResourceOrDefault(mContext, "lilith_sdk_park_way_host", getBaseUrl(isGlobal, useSecondaryHost));

        StringBuffer sb = new StringBuffer();
        sb.append(baseUrl);
        sb.append(PARKWAY_PATH);
        sb.append(parkWayEnvId);
        sb.append(".json");

        return sb.toString();
    }

    /**
     * Looks the string up by name in the app's own package, so no generated resource field is
     * needed. getIdentifier gives 0 when no such string exists, and that falls through to
     * defaultValue. A string that is defined but empty is returned as empty, not replaced.
     */
    private static String getStringResourceOrDefault(Context context, String resourceName, String defaultValue) {
        if (context == null) {
            return "";
        }

        Resources resources = context.getApplicationContext().getResources();
        int id = resources.getIdentifier(resourceName, "string", context.getPackageName());

        if (id > 0) {
            try {
                return resources.getString(id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * The first flag chooses the gl pair of hosts and the second chooses the secondary host within
     * that pair; for example (true, false) gives GL_HOST_PRIMARY.
     */
    public static String getBaseUrl(boolean isGlobal, boolean useSecondaryHost) {
        String baseUrl;
        if (isGlobal) {
            if (useSecondaryHost) {
                baseUrl = GL_HOST_SECONDARY;
            } else {
                baseUrl = GL_HOST_PRIMARY;
            }
        } else {
            if (useSecondaryHost) {
                baseUrl = HOST_SECONDARY;
            } else {
                baseUrl = HOST_PRIMARY;
            }
        }

        return baseUrl;
    }
}
