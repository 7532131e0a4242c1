package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The language chosen in the app. Nothing in the app stores one, so the system language applies.
 */
final class LanguagesConfig {

    private static final String PREFS_NAME = "language_setting";
    private static final String KEY_LANGUAGE = "key_language";

    private LanguagesConfig() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static boolean isSystemLanguage(Context context) {
        return !getPreferences(context).contains(KEY_LANGUAGE);
    }

    static void clearLanguage(Context context) {
        getPreferences(context).edit().remove(KEY_LANGUAGE).apply();
    }
}
