/*
 * Integer codes for the backup categories: file, album, video, audio and document, numbered 0 to
 * 4.
 */
package com.lenovo.ssww.smartstorage.model.backup;

public class BackupType {
    public static final int FILE = 0;
    public static final int ALBUM = 1;
    public static final int VIDEO = 2;

    public static final int AUDIO = 3;
    public static final int DOC = 4;
}
