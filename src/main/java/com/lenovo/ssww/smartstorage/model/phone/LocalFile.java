/*
 * Wraps a File with getters that query the file system on each call, plus two flags the caller
 * sets.
 */
package com.lenovo.ssww.smartstorage.model.phone;

import java.io.File;

/**
 * A file or folder on the phone.
 */
public class LocalFile {

    private final File file;
    private boolean isBackupDir;
    private boolean isDownloadDir;

    public LocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    /**
     * Absolute, not canonical: symbolic links stay as given.
     */
    public String getPath() {
        return file.getAbsolutePath();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public long length() {
        return file.length();
    }

    /**
     * The same value as lastModified, in milliseconds since the epoch, and 0 if the file is
     * missing.
     */
    public long getDate() {
        return file.lastModified();
    }

    public void setIsBackupDir(boolean isBackupDir) {
        this.isBackupDir = isBackupDir;
    }

    public void setIsDownloadDir(boolean isDownloadDir) {
        this.isDownloadDir = isDownloadDir;
    }
}
