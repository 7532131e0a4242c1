package com.lenovo.ssww.smartstorage.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.BuildConfig;
import com.lenovo.ssww.smartstorage.MyApplication;

import java.util.Locale;

public class Utils {

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * All-files access from Android 11 on (what the app requests as MANAGE_EXTERNAL_STORAGE),
     * read and write permission before.
     */
    public static boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        Context context = MyApplication.getAppContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Bytes below 1024 as "n B", larger sizes with two decimals, e.g. 1536 gives "1.50 KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = size / 1024d;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * The search text split at white space, for highlighting the matches.
     */
    public static String[] searchKeywords(String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            return new String[0];
        }
        return filter.trim().split("\\s+");
    }
}
