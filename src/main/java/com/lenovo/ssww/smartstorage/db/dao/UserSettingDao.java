/*
 * Reads and writes one UserSettings row per user id in an OrmLite table through the shared
 * DatabaseHelper. getSettings returns the stored row, insertDefault builds and stores a row of
 * default values for a user, and update rewrites an existing row. SQLException leads to null or
 * false.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.helper.DatabaseHelper;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileOrderType;
import com.lenovo.ssww.smartstorage.utils.SdCardUtils;

import java.sql.SQLException;

public class UserSettingDao {

    public static UserSettings getSettings(String uid) {
        try {
            QueryBuilder<UserSettings, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(UserSettings.class).queryBuilder();

            queryBuilder.where()
                    .eq("uid", uid);

            // queryForFirst gives the first matching row, or null when the user has no settings
            // yet.
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
        }
        return null;
    }

    public static UserSettings insertDefault(String uid) {
        // The default download folder is derived from the uid, so each user gets a separate path.
        String downloadPath = SdCardUtils.createDefaultDownloadPath(uid);
        // The default sort is by name ascending, and the timestamp is the current time in
        // milliseconds.
        UserSettings userSettings = new UserSettings(uid,
                downloadPath,
                false, false, false, false, true, true, true, true, FileOrderType.getTypeInter(FileOrderType.NAME_ASC),
                System.currentTimeMillis());
        userSettings.setAlwaysTipUploadType(true);
        userSettings.setShowHiddenFiles(false);
        userSettings.setUploadType(1);

        try {
            // createOrUpdate inserts the row, or updates it when a row with the same id exists.
            // The settings object is returned only when one of these happened, and null otherwise.
            Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(UserSettings.class).createOrUpdate(userSettings);

            if(status.isCreated() || status.isUpdated()) {
                return userSettings;
            }
        } catch (SQLException e) {
        }
        return null;
    }

    public static boolean update(UserSettings userSettings) {
        if (userSettings == null) {
            return false;
        }

        try {
            // The count of updated rows is ignored, so true means only that no SQLException was
            // thrown.
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(UserSettings.class).update(userSettings);

            return true;
        } catch (SQLException e) {
        }

        return false;
    }
}
