/*
 * Sorts device-side OneFile entries with directories before everything else, then by name in
 * case-sensitive String.compareTo order.
 */
package com.lenovo.ssww.smartstorage.model.comp;

import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;

import java.util.Comparator;

/**
 * 在同级结构下，文件夹永远在文件上方；按字母升序排列
 */
public class OneFileNameComparator implements Comparator<OneFile> {


    @Override
    public int compare(OneFile o1, OneFile o2) {
        if (o1.isDirectory() && !o2.isDirectory()) {
            return -1;
        } else if (!o1.isDirectory() && o2.isDirectory()) {
            return 1;
        } else {
            // Uppercase names sort before lowercase ones, e.g. "B" before "a".
            return o1.getName().compareTo(o2.getName());
        }
    }
}
