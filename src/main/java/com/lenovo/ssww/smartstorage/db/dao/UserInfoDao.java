/*
 * Keeps the current device user's name, serial, admin value and uid as four keyed entries in
 * EncryptedDataHolder, not in a database table. insertOrUpdate writes the entries and deleteUser
 * removes the same four keys.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import com.lenovo.ssww.smartstorage.db.EncryptedDataHolder;
import com.lenovo.ssww.smartstorage.db.bean.UserInfo;

/**
 * <p>Description：设备用户表
 */

public class UserInfoDao {

    public static void deleteUser() {
        EncryptedDataHolder.getInstance().deleteKey("sn");
        EncryptedDataHolder.getInstance().deleteKey("device_username");
        EncryptedDataHolder.getInstance().deleteKey("admin");
        EncryptedDataHolder.getInstance().deleteKey("device_uid");
    }

    public static void insertOrUpdate(UserInfo user) {
        // user must not be null, or the first getter call throws NullPointerException.
        EncryptedDataHolder.getInstance().setValue("device_username",user.getName());
        EncryptedDataHolder.getInstance().setValue("sn",user.getSn());
        EncryptedDataHolder.getInstance().setValue("admin",user.getAdmin());
        EncryptedDataHolder.getInstance().setValue("device_uid",user.getUid());
    }
}
