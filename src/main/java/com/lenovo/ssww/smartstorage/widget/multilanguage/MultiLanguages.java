package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

/**
 * In-app language: the locale chosen in the app (kept by LanguagesConfig) is applied to every
 * context passed through attach; without a choice the system language applies.
 */
public final class MultiLanguages {

    private static Application sApplication;
    private static OnLanguageListener sLanguageListener;

    private MultiLanguages() {
    }

    /**
     * Call once from Application.onCreate; starts following system language changes.
     */
    public static void init(Application application) {
        sApplication = application;
        LanguagesObserver.register(application);
    }

    /**
     * Returns a context whose resources use the app's language; call from attachBaseContext.
     */
    public static Context attach(Context context) {
        if (LanguagesConfig.isSystemLanguage(context)) {
            return context;
        }
        return LanguagesUtils.attachLanguages(context, LanguagesConfig.getAppLanguage(context));
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static void setOnLanguageListener(OnLanguageListener listener) {
        sLanguageListener = listener;
    }

    public static OnLanguageListener getOnLanguagesListener() {
        return sLanguageListener;
    }

    public static Locale getSystemLanguage() {
        return LanguagesObserver.getSystemLanguage();
    }

    /**
     * True when both locales have the same language and country.
     */
    public static boolean equalsLanguage(Locale locale1, Locale locale2) {
        return locale1.getLanguage().equals(locale2.getLanguage())
                && locale1.getCountry().equals(locale2.getCountry());
    }
}
