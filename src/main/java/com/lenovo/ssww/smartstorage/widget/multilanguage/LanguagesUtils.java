package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.content.Context;
import android.content.res.Configuration;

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
     * After a configuration change the application's resources keep the system language, as the
     * app stores no language of its own.
     */
    static void updateConfigurationChanged(Context context, Configuration newConfig) {
    }
}
