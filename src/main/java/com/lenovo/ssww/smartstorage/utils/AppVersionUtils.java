/*
 * Gives the build's version name from BuildConfig and formats a version for display with a leading
 * V.
 */
package com.lenovo.ssww.smartstorage.utils;

import com.lenovo.ssww.smartstorage.BuildConfig;

public class AppVersionUtils {

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String formatAppVersion(String version) {
        return "V" + version;
    }
}
