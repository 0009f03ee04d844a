/*
 * Switches both the process-wide default locale and one activity's resources to the given
 * language.
 */
package sh.lilith.lilithforum.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the forum language to the app's resources.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Sets the default locale and the activity's resource configuration; an empty country gives a
     * language-only locale.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Activity activity, String language, String country) {
        // A null country becomes "", so callers may pass either null or "" for a language-only
        // locale.
        Locale locale = new Locale(language, country == null ? "" : country);
        Locale.setDefault(locale);

        Resources res = activity.getResources();
        // A copy of the current configuration is edited, so only locale and layout direction
        // change. Layout direction follows the locale, so right-to-left languages flip the layout.
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // The deprecated updateConfiguration accounts for the suppression above.
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }
}
