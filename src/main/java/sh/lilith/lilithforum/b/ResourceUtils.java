/*
 * Looks up app resources by name at run time instead of through generated ids. resolveResource
 * maps the requested Java type to a resource type, finds the id with getIdentifier in the app's
 * own package and reads the value, falling back to the given default. getColorId returns only the
 * id.
 */
package sh.lilith.lilithforum.b;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public final class ResourceUtils {

    public static final boolean getBoolean(Context context, String key, boolean defValue) {

        return resolveResource(context, key, Boolean.class, defValue);
    }

    /**
     * The type check comes first: a return type other than String, Integer, Long or Boolean throws
     * IllegalArgumentException even when context is null.
     */
    private static <T> T resolveResource(Context context, String key, Class<T> returnType, T defValue) {

        String type = null;
        if (String.class.isAssignableFrom(returnType)) {
            type = "string";
        } else if (Integer.class.isAssignableFrom(returnType) || Long.class.isAssignableFrom(returnType)) {
            type = "integer";
        } else if (Boolean.class.isAssignableFrom(returnType)) {
            type = "bool";
        }

        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("return type not valid...");
        }

        // A null context or an empty key returns the default without any lookup.
        if (context == null || TextUtils.isEmpty(key)) {
            return defValue;
        }

        Resources res = context.getResources();
        int resId = res.getIdentifier(key, type, context.getPackageName());
        // getIdentifier yields 0 for an unknown name, so a missing resource returns the default.
        // For example, getBoolean(ctx, "x", true) returns true unless a bool named x exists.
        if (resId > 0) {
            try {
                if ("string".equals(type)) {
                    return (T) res.getString(resId);
                } else if ("integer".equals(type)) {
                    return (T) Integer.valueOf(res.getInteger(resId));
                } else if ("bool".equals(type)) {
                    return (T) Boolean.valueOf(res.getBoolean(resId));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * 根据名称获取相应颜色的资源id
     */
    public static int getColorId(Context context, String key) {

        if (context != null) {

            Resources res = context.getResources();
            // Returns 0 for an unknown name or a null context. The caller receives an id, not a
            // color value, and must resolve it.
            int resId = res.getIdentifier(key, "color", context.getPackageName());
            return resId;
        }
        return 0;
    }

}
