package com.lenovo.ssww.smartstorage.model.glide;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.lenovo.ssww.smartstorage.MyApplication;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Size and clearing of Glide's picture cache.
 */
public class GlideCatchUtil {

    private static final GlideCatchUtil INSTANCE = new GlideCatchUtil();

    public static GlideCatchUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Size of the disk cache, e.g. "0.0 Byte", "12.34 MB".
     */
    public String getCacheSize() {
        File dir = Glide.getPhotoCacheDir(context());
        return formatSize(dir == null ? 0 : folderSize(dir));
    }

    /**
     * Deletes the disk cache; off the main thread, as Glide requires.
     */
    public void clearCacheDiskSelf() {
        final Context context = context();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> Glide.get(context).clearDiskCache()).start();
        } else {
            Glide.get(context).clearDiskCache();
        }
    }

    /**
     * Drops the memory cache; only on the main thread, as Glide requires.
     */
    public void clearCacheMemory() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(context()).clearMemory();
        }
    }

    private static Context context() {
        return MyApplication.getAppContext();
    }

    private static long folderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += folderSize(child);
        }
        return size;
    }

    private static String formatSize(double size) {
        if (size < 1024) {
            return size + " Byte";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).toPlainString() + " " + units[unit];
    }
}
