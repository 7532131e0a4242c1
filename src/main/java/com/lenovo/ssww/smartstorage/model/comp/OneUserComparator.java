/*
 * Orders user-device records by getAdmin, highest first: with admin values 0 and 1, the record
 * with 1 comes first.
 */
package com.lenovo.ssww.smartstorage.model.comp;

import com.lenovo.ssww.smartstorage.model.serverapi.bean.OneServerUserDevice;

import java.util.Comparator;

/**
 * 按管理员级别降序排列
 */
public class OneUserComparator implements Comparator<OneServerUserDevice> {


    @Override
    public int compare(OneServerUserDevice o1, OneServerUserDevice o2) {

        // A null record compares equal to the other one.
        if(o1 == null || o2 == null) return 0;

        return Integer.compare(o2.getAdmin(), o1.getAdmin());
    }
}
