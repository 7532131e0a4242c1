package com.lenovo.ssww.smartstorage.utils;

import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.Constants;

import java.io.File;
import java.util.ArrayList;

public class SdCardUtils {

    /**
     * The primary external storage and any other volume the app can write its files to, each as
     * its root folder.
     */
    public static ArrayList<File> getSdCardList() {
        ArrayList<File> list = new ArrayList<>();
        addRoot(list, Environment.getExternalStorageDirectory());
        for (File dir : ContextCompat.getExternalFilesDirs(MyApplication.getAppContext(), null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            addRoot(list, index > 0 ? new File(path.substring(0, index)) : dir);
        }
        return list;
    }

    private static void addRoot(ArrayList<File> list, File root) {
        if (root != null && root.isDirectory() && !list.contains(root)) {
            list.add(root);
        }
    }

    /**
     * Creates the account's download folder under the app folder and returns its path.
     */
    public static String createDefaultDownloadPath(String uid) {
        File dir = new File(Constants.DEFAULT_APP_PATH + Constants.DEFAULT_DOWNLOAD_DIR_NAME, uid);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Free bytes on the volume holding path; a path not created yet is measured at its nearest
     * existing parent.
     */
    public static long getDeviceAvailableSize(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }
}
