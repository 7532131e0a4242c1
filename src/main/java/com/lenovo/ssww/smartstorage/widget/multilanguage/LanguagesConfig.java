package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Stores the language chosen in the app. No stored choice means "follow the system".
 */
final class LanguagesConfig {

    private static final String PREFS_NAME = "language_setting";
    private static final String KEY_LANGUAGE = "key_language";
    private static final String KEY_COUNTRY = "key_country";

    private LanguagesConfig() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static boolean isSystemLanguage(Context context) {
        return !getPreferences(context).contains(KEY_LANGUAGE);
    }

    static void clearLanguage(Context context) {
        getPreferences(context).edit().remove(KEY_LANGUAGE).remove(KEY_COUNTRY).apply();
    }

    /**
     * The chosen language; only meaningful when isSystemLanguage is false.
     */
    static Locale getAppLanguage(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return new Locale(preferences.getString(KEY_LANGUAGE, ""), preferences.getString(KEY_COUNTRY, ""));
    }
}
