package com.lenovo.ssww.smartstorage.model.transfer;

import java.io.File;

/**
 * One phone file to upload, by the user ("upload") or by a backup ("backup"), with the resume
 * data UploadFileApi keeps in it: pid, tmpName and offset (index of the last acknowledged block).
 */
public class UploadElement extends BaseTransferElement {

    private final File file;
    private final boolean check;
    private final String uploadAction;
    private boolean overwrite = false;
    private long backupId;

    public UploadElement(File file, String toPath) {
        this(file, toPath, false, "upload");
    }

    /**
     * @param check        probe the device for the same file before uploading
     * @param uploadAction "upload" or "backup"
     */
    public UploadElement(File file, String toPath, boolean check, String uploadAction) {
        this.file = file;
        this.srcName = file.getName();
        this.srcPath = file.getAbsolutePath();
        this.toPath = toPath;
        this.size = file.length();
        this.check = check;
        this.uploadAction = uploadAction;
    }

    @Override
    public boolean isDownload() {
        return false;
    }

    public File getFile() {
        return file;
    }

    public String getUploadAction() {
        return uploadAction;
    }

    public boolean isCheck() {
        return check;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setTmpName(String tmpName) {
        this.tmpName = tmpName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBackupId(long backupId) {
        this.backupId = backupId;
    }
}
