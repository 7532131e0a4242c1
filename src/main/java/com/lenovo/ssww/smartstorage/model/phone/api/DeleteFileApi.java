/*
 * Deletes local files and whole directory trees, returning one boolean for the batch; each
 * directory is emptied depth-first before it is removed itself.
 */
package com.lenovo.ssww.smartstorage.model.phone.api;

import com.lenovo.ssww.smartstorage.model.phone.LocalFile;

import java.io.File;
import java.util.List;

public class DeleteFileApi {

    /**
     * 删除本地文件列表，出现失败后不再继续删除
     **/
    public boolean delete(List<LocalFile> list) {
        boolean result = true;
        for (LocalFile file : list) {

            if (!result || !delete(file.getFile())) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Null or missing files count as deleted. Once a child fails, later children are skipped and
     * the directory itself is kept.
     */
    public boolean delete(File file) {
        if (file == null || !file.exists())
            return true;


        boolean result = true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    if (!result || !delete(file1)) {
                        result = false;
                    }
                }
            }
        }

        return result && file.delete();
    }
}
