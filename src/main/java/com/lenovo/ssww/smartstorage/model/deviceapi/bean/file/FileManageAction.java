/*
 * Names the operations a file-management item stands for. FileManageItemGenerator tags each item
 * it builds with one of them.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

public enum FileManageAction {
    ATTR(),
    DELETE(),
    DELETE_RECENT(),
    RENAME(),
    DOWNLOAD(),
    UPLOAD(),
    MORE(),
    BACK(),
    SHARE(),
    MOVE(), MOVE_OUT, MOVE_IN, COPE_TO_PUBLIC, MKDIR
}
