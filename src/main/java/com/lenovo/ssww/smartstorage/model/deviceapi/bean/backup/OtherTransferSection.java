/*
 * Stands for one row of a sectioned transfer list, either a header or a transfer item, depending
 * on which constructor builds it. The item constructor keeps a transfer element and a safe-box
 * flag and leaves the header text, control title and header flags at their defaults. The header
 * constructor keeps the header text, a control title and two flags, and leaves the element null.
 * isHeader overrides the base entity's hook so the list can tell the two kinds of row apart.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup;

import com.chad.library.adapter.base.entity.JSectionEntity;
import com.lenovo.ssww.smartstorage.model.transfer.OtherTransferElement;

public class OtherTransferSection extends JSectionEntity {
    /**
     * This field is final and set only by the constructors, so a row never changes kind after it
     * is built.
     */
    private final boolean isHeader;
    private OtherTransferElement transferElement;
    private boolean isSafeBoxTask;

    private boolean isRecordHeader = false;
    private boolean isEnableHeaderControl = false;
    private String header;
    private String ctrlTitle;


    public OtherTransferSection(OtherTransferElement transferElement, boolean isSafeBoxTask) {
        super();
        isHeader = false;
        this.transferElement = transferElement;
        this.isSafeBoxTask = isSafeBoxTask;
    }

    /**
     * Header rows get no transfer element, so getTransferElement returns null for them.
     */
    public OtherTransferSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super();
        isSafeBoxTask = false;
        isHeader = true;
        this.header = header;
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }

    public String getCtrlTitle() {
        return ctrlTitle;
    }

    public String getHeader() {
        return header;
    }

    public OtherTransferElement getTransferElement() {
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
