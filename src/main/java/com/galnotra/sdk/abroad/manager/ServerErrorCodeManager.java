/*
 * Looks up a localized message for a server message key. Callers reach it through invoke by method
 * name: getMessageForMsg reads a string resource named by the prefix plus the key, and
 * switchLanguage replaces the context those reads use. Until switchLanguage succeeds, lookups use
 * the runtime's context.
 */
package com.galnotra.sdk.abroad.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.galnotra.sdk.AbstractInvocable;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.AppUtils;

import java.util.Locale;

/**
 * Manager 11: turns the message key a server answer carries ("msg") into the text of the SDK's
 * language (string resource "lilith_sdk_server_msg_" + key); "" when there is none.
 */
public class ServerErrorCodeManager extends AbstractInvocable {

    public static final String PREFIX = "lilith_sdk_server_msg_";

    /**
     * Set by switchLanguage and used by all later lookups; null until the first valid call.
     */
    private Context localized;

    @Override
    public Object invoke(String methodName, Object... params) {
        // Dispatch is by name. Unknown names return null, and so does switchLanguage, which has no
        // result.
        if ("getMessageForMsg".equals(methodName)) {
            return getMessageForMsg(params.length > 0 ? (String) params[0] : null);
        } else if ("switchLanguage".equals(methodName)) {
            // This expects a Context at index 0 and a Locale at index 1; fewer or other params
            // throw before switchLanguage runs.
            switchLanguage((Context) params[0], (Locale) params[1]);
        }
        return null;
    }

    public String getMessageForMsg(String msg) {
        Context context = localized != null ? localized : SdkRuntime.getInstance().getContext();
        // For example, msg "1002" is looked up as "lilith_sdk_server_msg_1002", with "" as the
        // fallback value. A null or empty msg returns "" without a lookup.
        return TextUtils.isEmpty(msg) ? "" : AppUtils.getConfigValue(context, PREFIX + msg, "");
    }

    public void switchLanguage(Context context, Locale locale) {
        if (context == null || locale == null) {
            return;
        }
        // The configuration is copied so that setting the locale does not change the resources of
        // the passed context.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // Calls with a null context or locale return early above, so they keep the previous
        // language.
        localized = context.createConfigurationContext(config);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }
}
