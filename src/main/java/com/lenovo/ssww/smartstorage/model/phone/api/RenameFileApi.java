package com.lenovo.ssww.smartstorage.model.phone.api;

import java.io.File;

/**
 * Renames a phone file in its folder.
 */
public class RenameFileApi {

    /**
     * Returns null on success, else the reason it failed.
     */
    public String renameFile(File file, String newName) {
        if (file == null || !file.exists()) {
            return "file not found";
        }
        if (newName == null || newName.isEmpty() || newName.contains(File.separator)) {
            return "invalid name";
        }
        File target = new File(file.getParentFile(), newName);
        if (target.exists()) {
            return "name already exists";
        }
        return file.renameTo(target) ? null : "rename failed";
    }
}
