/*
 * Chooses an app language and region, saves them in the default SharedPreferences, and applies
 * them to a Context. On API 26 and later, a new configuration context is created; on older
 * versions, the existing Resources are updated in place. Saved values take precedence over the
 * values callers pass in, and every wrap also changes the process-wide default Locale.
 */
package sh.lilith.lilithchat.common.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleUtils {

    public static Context wrapWithDefaultLocale(Context context) {
        // The device language is used only when no language has been saved.
        return wrapWithLanguage(context, getSavedLanguage(context, Locale.getDefault().getLanguage()));
    }

    /**
     * The passed language is only a fallback: with "fr" saved, a call with "en" still applies
     * "fr", and with no saved region and a device country of US, the result is fr_US.
     */
    public static Context wrapWithLanguage(Context context, String language) {
        return wrapWithLocale(context, getSavedLanguage(context, language),
                getSavedRegion(context, Locale.getDefault().getCountry()));
    }

    /**
     * Builds, for example, "zh_CN" from both saved values, or just "zh" when no region is saved,
     * and returns null when no language is saved.
     */
    public static String getSavedLocale(Context context) {
        String language = getSavedLanguage(context, null);
        if (TextUtils.isEmpty(language)) {
            return null;
        } else {
            String country = getSavedRegion(context, null);
            if (TextUtils.isEmpty(country)) {
                return language;
            } else {
                return language + "_" + country;
            }
        }
    }

    public static Context wrapWithLocale(Context context, String language, String region) {
        // Saving happens before applying, so a fallback such as the device country becomes the
        // saved region from now on.
        saveLocale(context, language, region);
        if (Build.VERSION.SDK_INT >= 26) {
            return applyLocaleContext(context, language, region);
        } else {
            return applyLocaleLegacy(context, language, region);
        }
    }

    private static String getSavedLanguage(Context context, String defaultLang) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Locale.Helper.Selected.Language", defaultLang);
    }

    private static String getSavedRegion(Context context, String defaultRegion) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Locale.Helper.Selected.Region", defaultRegion);
    }

    private static void saveLocale(Context context, String language, String region) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString("Locale.Helper.Selected.Language", language);
        // The old region is removed first, so passing a null or empty region leaves no stale
        // region behind.
        preferences.remove("Locale.Helper.Selected.Region");
        if (region != null && region.length() > 0) {
            preferences.putString("Locale.Helper.Selected.Region", region);
        }
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // values.
        preferences.apply();
    }

    private static Context applyLocaleContext(Context context, String language, String region) {
        Locale newLocale;
        if (region != null && region.length() > 0) {
            newLocale = new Locale(language, region);
        } else {
            newLocale = new Locale(language);
        }
        // This changes Locale.getDefault for the whole process, which affects formatting
        // everywhere, not only this context.
        Locale.setDefault(newLocale);
        Configuration configuration = context.getResources().getConfiguration();

        configuration.setLocale(newLocale);
        configuration.setLayoutDirection(newLocale);

        // Callers must use the returned context, because only it carries the new locale.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context applyLocaleLegacy(Context context, String language, String region) {
        Locale newLocale;
        if (region != null && region.length() > 0) {
            newLocale = new Locale(language, region);
        } else {
            newLocale = new Locale(language);
        }
        Locale.setDefault(newLocale);

        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        configuration.locale = newLocale;
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLayoutDirection(newLocale);
        }
        // Updates the shared Resources in place, which is why the same context can be returned.
        res.updateConfiguration(configuration, res.getDisplayMetrics());

        return context;
    }
}
