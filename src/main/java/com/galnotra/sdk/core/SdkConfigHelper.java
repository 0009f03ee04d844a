/*
 * Resolves the resource id by name and then reads the value, falling back to the caller's default
 * at each step that finds nothing.
 */
package com.galnotra.sdk.core;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the host app's config resources by name, so the core loader needs no R class.
 */
public class SdkConfigHelper {

    /**
     * Looks up a bool resource named resourceName in the app's own package. A null context or a
     * missing resource gives defaultValue.
     */
    public static boolean getBoolean(Context context, String resourceName, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        Resources resources = context.getApplicationContext().getResources();
        // getIdentifier returns 0 when no bool of that name exists in the package, and the id > 0
        // check turns that into defaultValue.
        int id = resources.getIdentifier(resourceName, "bool", context.getPackageName());

        if (id > 0) {
            try {
                return resources.getBoolean(id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }

        return defaultValue;
    }
}
