/*
 * String constants naming two actions: a plain upload and a backup.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

public class UploadAction {
    public static final String UPLOAD = "upload";
    public static final String BACKUP = "backup";
}
