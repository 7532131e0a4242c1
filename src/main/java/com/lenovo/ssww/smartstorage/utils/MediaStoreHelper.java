/*
 * getPhotoDirs reads its options from args on the caller's thread, then runs query on the shared
 * pool. query picks the MediaStore collection for the type and can exclude GIFs. It turns each
 * non-null DATA path into a LocalFile and hands the list to PhotoDirectory.groupByFolder. The
 * grouped list goes to the callback through runOnUiThread on the given activity.
 */
package com.lenovo.ssww.smartstorage.utils;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.PhotoDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's media from MediaStore and groups it by folder. args: "backupType" 1 pictures
 * (default), 2 videos, 3 audio; "SHOW_GIF" false leaves GIF images out. The query runs off the main
 * thread and the result arrives on it, newest files first.
 */
public class MediaStoreHelper {

    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> directories);
    }

    public static void getPhotoDirs(final FragmentActivity activity, Bundle args, final PhotosResultCallback callback) {
        // Any value other than 2 or 3, and a missing bundle, falls through to images in query.
        final int type = args == null ? 1 : args.getInt("backupType", 1);
        // Without a bundle, GIFs are included.
        final boolean showGif = args == null || args.getBoolean("SHOW_GIF", true);
        ThreadPoolManager.getInstance().executeTask(() -> {
            final List<PhotoDirectory> directories = query(activity, type, showGif);
            // The callback also runs when the query failed, then with the grouping of an empty
            // list.
            activity.runOnUiThread(() -> callback.onResultCallback(directories));
        });
    }

    @SuppressWarnings("deprecation")
    private static List<PhotoDirectory> query(FragmentActivity activity, int type, boolean showGif) {
        Uri uri;
        int mediaType;
        if (type == 2) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mediaType = 2;
        } else if (type == 3) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mediaType = 3;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mediaType = 1;
        }
        String selection = null;
        String[] selectionArgs = null;
        // The GIF filter applies only to images; for video and audio, showGif has no effect.
        if (mediaType == 1 && !showGif) {
            selection = MediaStore.MediaColumns.MIME_TYPE + "!=?";
            selectionArgs = new String[]{"image/gif"};
        }
        List<LocalFile> files = new ArrayList<>();
        // Only the DATA column, the file path, is read, newest DATE_ADDED first, so the grouping
        // receives files in that order.
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // The provider may return a null cursor, which leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    files.add(new LocalFile(new File(path)));
                }
            }
        } catch (RuntimeException e) {
            // A missing permission or provider gives an empty list.
        }
        return PhotoDirectory.groupByFolder(files, mediaType);
    }
}
