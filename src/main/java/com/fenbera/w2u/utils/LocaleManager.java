/*
 * Applies the app language stored under the "language" preference to the JVM default locale and to
 * a context's resource configuration. setLocale reads the stored value and returns the localized
 * context, while setNewLocale first saves a new value and then applies it.
 */
package com.fenbera.w2u.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleManager {

    public static final String DEFAULT_LANG = "en_GB";

    public static Context setLocale(Context c) {
        return applyLocale(c, PreferenceManager.getDefaultSharedPreferences(c).getString("language", DEFAULT_LANG));
    }

    public static void setNewLocale(Context c, String language) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        sp.edit().putString("language", language).commit();
        applyLocale(c, language);
    }

    /**
     * Parses two forms: "de" becomes Locale("de"), and "en_GB" becomes language "en" with country
     * "GB". Any other length, or a five-character string without '_' at index 2, falls back to
     * Locale.US. From API 17 a new configuration context is returned; below that the shared
     * Resources are updated in place and the same context is returned.
     */
    private static Context applyLocale(Context c, String language) {
        Locale locale = Locale.US;
        if (language.length() == 2) {
            locale = new Locale(language.toLowerCase(Locale.US));
        } else if (language.length() == 5) {
            if (language.charAt(2) == '_') {
                String lang = language.substring(0, 2).toLowerCase(Locale.US);
                String country = language.substring(3).toUpperCase(Locale.US);
                locale = new Locale(lang, country);
            }
        }

        Locale.setDefault(locale);
        Resources resources = c.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            c = c.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return c;
    }
}
