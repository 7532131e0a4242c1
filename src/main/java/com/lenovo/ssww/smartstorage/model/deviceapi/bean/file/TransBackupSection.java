/*
 * Wraps one row of a sectioned backup-transfer list for an adapter built on JSectionEntity. The
 * one-argument constructor makes an item row holding a BackupTrans. The four-argument constructor
 * makes a header row with a title, a control caption and two flags.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.chad.library.adapter.base.entity.JSectionEntity;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupTrans;

public class TransBackupSection extends JSectionEntity {

    /**
     * Final and set only by the constructors, so a row's kind is fixed when it is built and
     * isHeader reports it to the adapter.
     */
    private final boolean isHeader;
    private boolean isRecordHeader = false;
    private boolean isEnableHeaderControl = false;
    private String header;
    private BackupTrans backupTrans;
    private String ctrlTitle;

    public TransBackupSection(BackupTrans backupTrans) {
        super();
        this.backupTrans = backupTrans;
        this.isHeader = false;
    }

    /**
     * Leaves backupTrans null, so getBackupTrans returns null for header rows.
     */
    public TransBackupSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlStr) {
        this.isHeader = true;
        this.header = header;
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlStr;
    }

    public BackupTrans getBackupTrans() {
        return backupTrans;
    }

    public String getHeader() {
        return header;
    }

    public boolean isEnableHeaderControl() {
        return isEnableHeaderControl;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }
}
