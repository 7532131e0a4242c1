/*
 * Uses the same header-or-item row model as the backup rows, but item rows carry a
 * BaseTransferElement and a flag that marks them as part of a backup task. Header rows hold a
 * title, a control caption returned by getCtrlTitle, and record and header-control flags. Item
 * rows leave those null or false, and header rows leave transferElement null.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.chad.library.adapter.base.entity.JSectionEntity;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;

public class TransferSection extends JSectionEntity {

    /**
     * Set only by the constructors, so the adapter sees a row kind that never changes.
     */
    private final boolean isHeader;
    private boolean isRecordHeader = false;
    private boolean isEnableHeaderControl = false;
    private boolean isBackupTask = false;
    private String header;
    private BaseTransferElement transferElement;
    private String ctrlTitle;

    public TransferSection(BaseTransferElement transferElement, boolean isBackupTask) {
        super();
        this.transferElement = transferElement;
        this.isHeader = false;
        this.isBackupTask = isBackupTask;
    }

    public TransferSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlStr) {
        this.header = header;
        this.isHeader = true;
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlStr;
    }

    public String getCtrlTitle() {
        return ctrlTitle;
    }

    public String getHeader() {
        return header;
    }

    public BaseTransferElement getTransferElement() {
        return transferElement;
    }

    public boolean isEnableHeaderControl() {
        return isEnableHeaderControl;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }

    public boolean isRecordHeader() {
        return isRecordHeader;
    }
}
