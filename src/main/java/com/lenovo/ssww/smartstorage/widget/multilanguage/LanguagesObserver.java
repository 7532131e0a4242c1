/*
 * Tracks the device's system locale and reacts when the configuration changes. A static field
 * takes the locale from the system Resources at class load. register attaches an instance to the
 * application so that onConfigurationChanged runs on each configuration change. Each change first
 * reapplies the configuration. Only if the locale differs does it store the new one, clear the
 * saved app language when the app follows the system, and pass old and new locales to the
 * listener.
 */
package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * 监听系统语言变化
 */
final class LanguagesObserver implements ComponentCallbacks {

    /**
     * 系统语言
     */
    private static volatile Locale sSystemLanguage =
            LanguagesUtils.getLocale(Resources.getSystem().getConfiguration());

    static Locale getSystemLanguage() {
        return sSystemLanguage;
    }

    /**
    *@description  注册语言动态变更监听
    */
    static void register(final Application application) {
        application.registerComponentCallbacks(new LanguagesObserver());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // 检查系统语言是否改变
        final Locale systemLanguage =
                LanguagesUtils.getLocale(newConfig);
        // Captured before the field is overwritten, so the listener can receive the previous
        // locale.
        final Locale oldSystemLanguage = sSystemLanguage;
        // 1.调用configuration更新语言
        LanguagesUtils.updateConfigurationChanged(MultiLanguages.getApplication(), newConfig);
        // Reached on every configuration change, so the update above also runs when the locale is
        // unchanged.
        if (systemLanguage.equals(oldSystemLanguage)) {
            return;
        }
        sSystemLanguage = systemLanguage;
        // 2.检查是否需要切换成系统语言
        if (LanguagesConfig.isSystemLanguage(MultiLanguages.getApplication())) {
            LanguagesConfig.clearLanguage(MultiLanguages.getApplication());
        }
        final OnLanguageListener onLanguageListener =
                MultiLanguages.getOnLanguagesListener();
        // 3.回调给用户系统语言发生了变化
        if (onLanguageListener != null) {
            onLanguageListener.onSystemLocaleChange(oldSystemLanguage, systemLanguage);
        }
    }

    @Override
    public void onLowMemory() {

    }
}
