// Stand-in for AndroidX Core (see the class comment and the README's stand-in table).
package androidx.core.text;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Stand-in for AndroidX Core's {@code TextUtilsCompat} (an AAR, not on Maven Central): the layout
 * direction of a locale, from the platform.
 */
public class TextUtilsCompat {
    public static int getLayoutDirectionFromLocale(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
