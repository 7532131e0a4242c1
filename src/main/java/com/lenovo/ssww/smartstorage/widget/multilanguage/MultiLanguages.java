package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

/**
 * In-app language: the app follows the system language and reports its changes.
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
     * Returns the context to attach, call from attachBaseContext; with the system language it is
     * the context itself.
     */
    public static Context attach(Context context) {
        return context;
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
