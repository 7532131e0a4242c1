/*
 * Compresses one image file on a worker thread and reports on the main thread. Builder collects
 * the source, the size threshold, the output folder, the filter and the listener; its launch fills
 * in the cache folder when none was set. Luban.launch posts onStart, then runs compress on a new
 * thread and posts onSuccess or onError. compress returns the source itself when it is filtered
 * out or small enough. Otherwise it decodes at a power-of-two sample size and writes a new JPEG.
 */
package com.lenovo.ssww.smartstorage.widget.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses an image into a smaller JPEG on a background thread: the image is decoded at a
 * power-of-two reduction that brings its longer side to at most MAX_SIDE and written again at
 * QUALITY. Files under the ignoreBy size, or that the filter rejects, are handed back unchanged.
 */
public final class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private final File mSource;
    private final int mIgnoreByKb;
    private final String mTargetDir;
    private final CompressionPredicate mFilter;
    private final OnCompressListener mListener;
    /**
     * Bound to the main looper, so every listener call runs on the main thread, whichever thread
     * called launch.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Luban(Builder builder) {
        mSource = builder.source;
        mIgnoreByKb = builder.ignoreByKb;
        mTargetDir = builder.targetDir;
        mFilter = builder.filter;
        mListener = builder.listener;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private void launch() {
        if (mListener != null) {
            // Posted before the worker starts, so onStart is queued ahead of onSuccess or onError.
            mMainHandler.post(mListener::onStart);
        }
        new Thread(() -> {
            try {
                File result = compress();
                if (mListener != null) {
                    mMainHandler.post(() -> mListener.onSuccess(result));
                }
            } catch (IOException | RuntimeException e) {
                if (mListener != null) {
                    mMainHandler.post(() -> mListener.onError(e));
                }
            }
        }).start();
    }

    private File compress() throws IOException {
        if (mSource == null || !mSource.isFile()) {
            throw new IOException("no image to compress");
        }
        String path = mSource.getPath();
        // && binds tighter than ||, so the source is returned when a filter rejects it or when the
        // file is small enough. With the default 100 KB, a file of 102400 bytes is kept and one of
        // 102401 bytes is compressed.
        if (mFilter != null && !mFilter.apply(path) || mSource.length() <= mIgnoreByKb * 1024L) {
            return mSource;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode fills outWidth and outHeight without allocating pixels; a file that
        // is not an image leaves them non-positive.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // For example, a 4000x3000 image tries 4000, then 2000 at 2, and stops at 1000 with
        // inSampleSize 4. An image already within 1280 keeps 1.
        while (longSide / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        // Must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        File dir = new File(mTargetDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Millisecond time plus a random number from 0 to 999, so repeated compressions write new
        // files.
        File target = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            // In finally, so the pixel memory is freed even when writing the JPEG fails.
            bitmap.recycle();
        }
        return target;
    }

    /**
     * Decides from a path whether the file is compressed at all.
     */
    public interface CompressionPredicate {
        boolean apply(String path);
    }

    public static final class Builder {
        private final Context context;
        private File source;
        private int ignoreByKb = 100;
        private String targetDir;
        private CompressionPredicate filter;
        private OnCompressListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder load(File file) {
            source = file;
            return this;
        }

        /**
         * Files of at most this many KB are not compressed.
         */
        public Builder ignoreBy(int kb) {
            ignoreByKb = kb;
            return this;
        }

        /**
         * Folder of the compressed files; the app's cache folder when not set.
         */
        public Builder setTargetDir(String dir) {
            targetDir = dir;
            return this;
        }

        public Builder filter(CompressionPredicate predicate) {
            filter = predicate;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            if (targetDir == null) {
                // Resolved on the caller's thread before the worker starts.
                targetDir = context.getCacheDir().getPath();
            }
            new Luban(this).launch();
        }
    }
}
