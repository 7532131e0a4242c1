/*
 * Wraps an ActionRecord as a multi-type list entry. Its row type is fixed when it is built, taken
 * from the record's ftype word. total is a separate counter that starts at 0 and changes only
 * through setTotal.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class MultipleRecent implements MultiItemEntity {
    public static final int PIC = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;
    public static final int FILE = 4;
    private ActionRecord record;
    private final int itemType;
    private int total = 0;


    /**
     * The record must be non-null. setRecord can later swap the record, but itemType is not
     * recomputed, so the row type always comes from the constructor's record.
     */
    public MultipleRecent(ActionRecord record) {
        this.record = record;
        this.itemType = getMultipleType(record.getFtype());
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    /**
     * The match ignores case. For an unknown or null word it returns the current itemType. Inside
     * the constructor that field still holds its default 0, so such records get type 0 rather than
     * one of the four constants.
     */
    public int getMultipleType(String dataType) {
        int type = itemType;
        if ("pic".equalsIgnoreCase(dataType)) {
            type = PIC;
        } else if ("video".equalsIgnoreCase(dataType)) {
            type = VIDEO;
        } else if ("audio".equalsIgnoreCase(dataType)) {
            type = AUDIO;
        } else if ("file".equalsIgnoreCase(dataType)) {
            type = FILE;
        }
        return type;
    }

    public ActionRecord getRecord() {
        return record;
    }

    public int getTotal() {
        return total;
    }

    public void setRecord(ActionRecord record) {
        this.record = record;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
