/*
 * Resolves a text key to a string resource of the app package, using a lazily built Resources
 * object for the chosen locale. setLocale stores the locale and drops the cached Resources, so the
 * next lookup rebuilds them from the app context's configuration with that locale. Until a locale
 * is set, the context's own resources are used and nothing is cached. A missing context or a
 * missing resource makes the lookup return the key itself.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * The SDK's own UI texts. A key names the string resource "llc_&lt;key&gt;", read in the locale set by
 * the game (SetLanguage / Init) or, before that, the app's locale. An unknown key reads as the key.
 */
public class LocalizedStrings {
    private static final LocalizedStrings instance = new LocalizedStrings();

    private Locale locale;
    private Resources resources;

    public static LocalizedStrings getInstance() {
        return instance;
    }

    public static String getString(String key) {
        return instance.get(key);
    }

    public synchronized void setLocale(String language, String country) {
        // A null country gives a locale with the language only.
        locale = country == null ? new Locale(language) : new Locale(language, country);
        // Clearing the cache makes resources() rebuild for the new locale on the next lookup.
        resources = null;
    }

    /**
     * Synchronized like setLocale, so a lookup never pairs a newly set locale with the old cached
     * resources.
     */
    private synchronized Resources resources() {
        Context context = LilithChatInternal.getAppContext();
        if (context == null) {
            return null;
        }
        if (resources == null) {
            if (locale == null) {
                return context.getResources();
            }
            // Copying the current configuration keeps every other setting and swaps only the
            // locale.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            resources = context.createConfigurationContext(config).getResources();
        }
        return resources;
    }

    private String get(String key) {
        Resources res = resources();
        if (res == null) {
            return key;
        }
        int id = res.getIdentifier("llc_" + key, "string", LilithChatInternal.getAppContext().getPackageName());
        // getIdentifier returns 0 when no such resource exists, so the key "ok" looks up llc_ok
        // and reads as "ok" when that resource is absent.
        return id == 0 ? key : res.getString(id);
    }
}
