package com.alvoza.helper.utils;

import android.util.Log;

/**
 * The helper's log gate over android.util.Log. level is the lowest android.util.Log priority
 * that prints: EliNetHelper sets 1 (everything) when logging is enabled and 4 (info and above)
 * when it is not.
 */
public class ILog {

    public static int level = 4;

    public static void e(String tag, String msg) {
        if (Log.ERROR >= level) {
            Log.e(tag, msg);
        }
    }
}
