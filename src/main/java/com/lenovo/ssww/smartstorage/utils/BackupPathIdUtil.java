package com.lenovo.ssww.smartstorage.utils;

import com.lenovo.ssww.smartstorage.constant.SharedPreferencesKeys;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;

import java.util.UUID;

/**
 * Id of this installation: made once at random and kept in the app's preferences. The device uses
 * it as the name of this phone's backup folder and as its client uuid.
 */
public class BackupPathIdUtil {

    public static BackupPathIdUtil builderId() {
        return new BackupPathIdUtil();
    }

    public String getBackupPathId() {
        synchronized (BackupPathIdUtil.class) {
            String id = SharedPreferencesHelper.get(SharedPreferencesKeys.ANDROID_DEVICE_ID, "");
            if (EmptyUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                SharedPreferencesHelper.put(SharedPreferencesKeys.ANDROID_DEVICE_ID, id);
            }
            return id;
        }
    }
}
