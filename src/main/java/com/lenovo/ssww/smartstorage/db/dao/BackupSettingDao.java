/*
 * Reads, creates and updates BackupSettings rows keyed by uid and sn through ORMLite, turning
 * SQLException into null or false. getSettings returns null both when no row matches and when the
 * query fails. insertDefault writes a new row with all five flags off, and update saves changes to
 * a row that is already stored.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.db.bean.BackupSettings;
import com.lenovo.ssww.smartstorage.db.helper.DatabaseHelper;

import java.sql.SQLException;

public class BackupSettingDao {
    private final static String TAG = "BackupSettingDao";

    // 获取备份设置对象
    public static BackupSettings getSettings(String uid, String sn) {

        try {
            Dao<BackupSettings, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupSettings.class);
            QueryBuilder<BackupSettings, Integer> queryBuilder = dao.queryBuilder();

            queryBuilder.where().eq("uid", uid).and().eq("sn", sn);

            // Returns the first row for this uid and sn, or null when there is none.
            return queryBuilder.queryForFirst();
        } catch (SQLException ignore) {
        }

        return null;
    }

    public static BackupSettings insertDefault(String uid, String sn) {

        // All five flag arguments are false. The object is returned only when createOrUpdate
        // reports a create or an update; otherwise, or on SQLException, the result is null.
        BackupSettings backupSettings = new BackupSettings(uid, sn, false, false, false, false, false);

        try {
            Dao<BackupSettings, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupSettings.class);
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(backupSettings);

            if (status.isCreated() || status.isUpdated()) {
                return backupSettings;
            }

        } catch (SQLException ignore) {
        }

        return null;
    }

    /**
     * ORMLite updates by id, so the object must carry the id of a stored row, such as one read
     * through getSettings. Returns false for null or on SQLException.
     */
    public static boolean update(BackupSettings backupSettings) {
        if (backupSettings == null) {
            return false;
        }

        try {
            Dao<BackupSettings, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupSettings.class);
            dao.update(backupSettings);
        } catch (SQLException ignore) {
            return false;
        }

        return true;
    }
}
