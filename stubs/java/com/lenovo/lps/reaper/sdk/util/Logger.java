package com.lenovo.lps.reaper.sdk.util;

import android.util.Log;

/**
 * Stand-in for the analytics SDK's logger (com.lenovo.lps.reaper.sdk.util), whose library is not
 * in the checkout: writes to the Android log while enabled.
 */
public final class Logger {

    private static final String TAG = "Reaper";
    private static volatile boolean enabled;

    private Logger() {
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void log(String tag, String msg, Throwable t) {
        if (enabled) {
            Log.e(tag, msg, t);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }
}
