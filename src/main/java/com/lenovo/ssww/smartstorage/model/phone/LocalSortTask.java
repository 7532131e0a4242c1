/*
 * Runs a recursive file scan on a background thread and gives the listener the matching files
 * together with their distinct parent folders. onPreExecute reports the start, doInBackground
 * calls the static scan and collects the folder paths, and onPostExecute passes both lists back on
 * the main thread. scan is package-private and is also called by LocalDocSortTask.
 */
package com.lenovo.ssww.smartstorage.model.phone;

import android.content.Context;
import android.os.AsyncTask;

import com.lenovo.ssww.smartstorage.model.comp.FileDateComparator;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.SdCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the phone's files of one category (audio, video, picture or document) under a folder, or
 * under every storage root when the folder is null, newest first. Hidden files and folders are
 * skipped.
 */
public class LocalSortTask extends AsyncTask<Integer, Integer, List<LocalFile>> {

    public interface onLocalSortListener {
        void onStart(LocalFileType type);

        void onComplete(LocalFileType type, List<LocalFile> files, List<String> directories);
    }

    private final LocalFileType mType;
    private final File mDir;
    private final onLocalSortListener mListener;
    /**
     * Written in doInBackground and handed to the listener in onPostExecute; folders appear in the
     * order of their first file in the sorted list.
     */
    private final List<String> mDirectories = new ArrayList<>();

    /**
     * The context is not kept.
     */
    public LocalSortTask(Context context, LocalFileType type, File dir, onLocalSortListener listener) {
        this.mType = type;
        this.mDir = dir;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStart(mType);
        }
    }

    @Override
    protected List<LocalFile> doInBackground(Integer... integers) {
        List<LocalFile> files = scan(mDir, mType);
        for (LocalFile file : files) {
            String parent = file.getFile().getParent();
            // List.contains keeps each folder once but searches the list for every file, so n
            // files in k folders take about n times k checks.
            if (parent != null && !mDirectories.contains(parent)) {
                mDirectories.add(parent);
            }
        }
        return files;
    }

    @Override
    protected void onPostExecute(List<LocalFile> files) {
        if (mListener != null) {
            mListener.onComplete(mType, files, mDirectories);
        }
    }

    static List<LocalFile> scan(File dir, LocalFileType type) {
        List<LocalFile> files = new ArrayList<>();
        List<File> roots = new ArrayList<>();
        if (dir != null) {
            roots.add(dir);
        } else {
            roots.addAll(SdCardUtils.getSdCardList());
        }
        for (File root : roots) {
            collect(root, type, files);
        }
        // Sorted once after all roots are scanned, so files from different roots are mixed
        // together in the comparator's order.
        Collections.sort(files, new FileDateComparator());
        return files;
    }

    private static void collect(File dir, LocalFileType type, List<LocalFile> out) {
        // The filter drops hidden entries before recursing, so nothing under a hidden folder is
        // visited; listFiles gives null for a path that is not a readable folder, and that case
        // returns with nothing added.
        File[] children = dir.listFiles(file -> !file.isHidden());
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, type, out);
            } else if (matches(type, child.getName())) {
                out.add(new LocalFile(child));
            }
        }
    }

    private static boolean matches(LocalFileType type, String name) {
        switch (type) {
            case AUDIO:
                return FileUtils.isAudioFile(name);
            case VIDEO:
                return FileUtils.isVideoFile(name);
            case PICTURE:
                return FileUtils.isPictureFile(name);
            case DOC:
                return FileUtils.isDoc(name);
            default:
                // Any other category keeps every file that is not hidden.
                return true;
        }
    }
}
