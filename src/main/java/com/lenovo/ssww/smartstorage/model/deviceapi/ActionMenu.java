/*
 * Menu actions: upload by file category, or create a new directory.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi;

public enum ActionMenu {
    UPLOAD_PIC,
    UPLOAD_VIDEO,
    UPLOAD_DOC,
    UPLOAD_AUDIO,
    UPLOAD_OTHER,

    MKDIR;
}
