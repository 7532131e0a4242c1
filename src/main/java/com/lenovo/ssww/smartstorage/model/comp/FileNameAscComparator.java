/*
 * Sorts LocalFile items with directories before files, then by name with String.compareTo, which
 * is case-sensitive, so "Zeta" sorts before "alpha".
 */
package com.lenovo.ssww.smartstorage.model.comp;

import com.lenovo.ssww.smartstorage.model.phone.LocalFile;

import java.io.File;
import java.util.Comparator;

/**
 * 目录在文件上方；按名称升序排列
 */
public class FileNameAscComparator implements Comparator<LocalFile> {


    @Override
    public int compare(LocalFile o1, LocalFile o2) {
        File f1 = o1.getFile();
        File f2 = o2.getFile();
        // An item without a File compares equal to the other item, whatever that one is.
        if (f1 == null || f2 == null) return 0;
        if (f1.isDirectory() && f2.isFile()) {
            return -1;
        } else if (f1.isFile() && f2.isDirectory()) {
            return 1;
        } else {
            return f1.getName().compareTo(f2.getName());
        }
    }
}
