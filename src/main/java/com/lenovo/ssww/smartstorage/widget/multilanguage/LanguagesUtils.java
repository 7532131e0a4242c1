package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Reads and sets the locale of configurations and contexts.
 */
final class LanguagesUtils {

    private LanguagesUtils() {
    }

    static Locale getLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    static Locale getLocale(Context context) {
        return getLocale(context.getResources().getConfiguration());
    }

    /**
     * Returns a context over base whose resources use locale.
     */
    static Context attachLanguages(Context base, Locale locale) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(config);
    }

    /**
     * After a configuration change, keeps the app's chosen language in the application's
     * resources; the system language needs nothing.
     */
    @SuppressWarnings("deprecation")
    static void updateConfigurationChanged(Context context, Configuration newConfig) {
        if (context == null || LanguagesConfig.isSystemLanguage(context)) {
            return;
        }
        Configuration config = new Configuration(newConfig);
        config.setLocales(new LocaleList(LanguagesConfig.getAppLanguage(context)));
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
