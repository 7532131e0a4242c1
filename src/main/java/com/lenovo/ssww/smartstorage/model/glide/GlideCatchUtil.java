package com.lenovo.ssww.smartstorage.model.glide;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.utils.ThreadPoolManager;
import com.lenovo.ssww.smartstorage.utils.Utils;

import java.io.File;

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
            ThreadPoolManager.getInstance().executeTask(() -> Glide.get(context).clearDiskCache());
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

    /**
     * Below 1024 as "n.0 Byte" (the empty cache reads "0.0 Byte"), larger sizes as Utils.formatSize.
     */
    private static String formatSize(long size) {
        return size < Constants.KB_1 ? (double) size + " Byte" : Utils.formatSize(size);
    }
}
