/*
 * Categories of local files; SAFEBOX selects the safebox upload branch.
 */
package com.lenovo.ssww.smartstorage.model.phone;

import java.io.Serializable;

public enum LocalFileType implements Serializable {
    SAFEBOX, PRIVATE, PUBLIC, DOWNLOAD, PICTURE, VIDEO, AUDIO,DOC, OTHER, APP, TORRENT, ZIP
}
