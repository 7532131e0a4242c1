package com.lenovo.ssww.smartstorage.widget.multilanguage;

import java.util.Locale;

/**
 * 语言动态变更
 */
public interface OnLanguageListener {

    /**
    *@param oldLanguage
    *@param newLanguage
    *@description  系统语言发生变化
    */
    void onSystemLocaleChange(Locale oldLanguage, Locale newLanguage);

    /**
    *@param oldLanguage
    *@param newLanguage
    *@description  应用修改语言
    */
    void onAppLocaleChange(Locale oldLanguage, Locale newLanguage);
}
