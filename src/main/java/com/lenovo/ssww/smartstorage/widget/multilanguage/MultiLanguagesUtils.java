/*
 * Answers which language the system is set to, for callers that branch on locale. Most checks read
 * MultiLanguages' system locale and compare it in one of two ways: through equalsLanguage against
 * a Locale constant, or by its two-letter language code alone. The Chinese checks instead inspect
 * the string form of the first entry in the default LocaleList. logSysLang returns a locale string
 * for logging.
 */
package com.lenovo.ssww.smartstorage.widget.multilanguage;

import android.os.LocaleList;

import com.lenovo.ssww.smartstorage.MyApplication;

import java.util.Locale;
import java.util.Objects;

public class MultiLanguagesUtils {

    private final static String TAG = "MultiLanguagesUtils";

    public static boolean isJapan() {

        return MultiLanguages.equalsLanguage(MultiLanguages.getSystemLanguage(),
                Locale.JAPAN);
    }

    public static boolean isTurkish() {

        // Compares only the language code, so "tr" and "tr_TR" both match.
        return "tr".equals(MultiLanguages.getSystemLanguage().getLanguage());
    }

    public static boolean isSpanish() {

        return "es".equals(MultiLanguages.getSystemLanguage().getLanguage());
    }

    public static boolean isItaly() {

        return MultiLanguages.equalsLanguage(MultiLanguages.getSystemLanguage(),
                Locale.ITALY);
    }

    public static boolean isFrance() {

        return MultiLanguages.equalsLanguage(MultiLanguages.getSystemLanguage(),
                Locale.FRANCE);
    }

    public static boolean isGermany() {

        return MultiLanguages.equalsLanguage(MultiLanguages.getSystemLanguage(),
                Locale.GERMAN);
    }

    public static boolean isDutch() {

        return "nl".equals(MultiLanguages.getSystemLanguage().getLanguage());
    }

    public static boolean isRussian() {

        return "ru".equals(MultiLanguages.getSystemLanguage().getLanguage());
    }

    public static boolean isTraditionalCN() {

        // Locale.toString writes the script after "_#". So "zh_TW_#Hant" and "zh__#Hant" match by
        // prefix and suffix, while the bare strings "zh_TW" and "zh_HK" match exactly.
        return (LocaleList.getDefault().get(0).toString().startsWith("zh_") && LocaleList.getDefault().get(0).toString().endsWith("_#Hant")) || Objects.equals(LocaleList.getDefault().get(0).toString(), "zh_TW") || Objects.equals(LocaleList.getDefault().get(0).toString(), "zh_HK");
    }
    public static boolean isSimpleCN() {
        // "zh_CN_#Hans" and plain "zh_CN" match; a bare "zh" has no underscore and matches neither
        // check.
        return  (LocaleList.getDefault().get(0).toString().startsWith("zh_") && LocaleList.getDefault().get(0).toString().endsWith("_#Hans")) || Objects.equals(LocaleList.getDefault().get(0).toString(), "zh_CN");
    }

    /**
     * 日志打印系统语言
     * @return 系统语言字符串
     */
    public static String logSysLang(){
        // Reads the locale through the application context, not through the system-locale field
        // used by the checks above.
        Locale locale = LanguagesUtils.getLocale(MyApplication.getAppContext());
        return locale.toString();
    }

}
