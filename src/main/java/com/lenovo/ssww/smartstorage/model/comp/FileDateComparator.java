/*
 * Orders LocalFile items newest first by getDate; for dates 100 and 200, the item dated 200 comes
 * first.
 */
package com.lenovo.ssww.smartstorage.model.comp;

import com.lenovo.ssww.smartstorage.model.phone.LocalFile;

import java.util.Comparator;

/**
 * 按日期降序排列
 */
public class FileDateComparator implements Comparator<LocalFile> {


    @Override
    public int compare(LocalFile o1, LocalFile o2) {
        if(o1 == o2) return 0;
        return Long.compare(o2.getDate(), o1.getDate());
    }
}
