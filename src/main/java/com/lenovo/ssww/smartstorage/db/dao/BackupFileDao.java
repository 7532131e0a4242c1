/*
 * Static helpers over ORMLite's BackupFile table, whose records are keyed by uid, sn, type and
 * path. Each method gets the DAO from the DatabaseHelper singleton and catches SQLException, so a
 * failure comes back as an empty list, false, null, -1 or no effect rather than an exception.
 * getBackupInfo is the single-row lookup on all four keys: deleteBackupFile reuses it and
 * insertBackupFile repeats the same filter inline. resetBackup sends each matching row through
 * update(BackupFile), and resetBackupAlbum fixes the type to the album value.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.helper.DatabaseHelper;
import com.lenovo.ssww.smartstorage.model.backup.BackupType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BackupFileDao {
    private static final String TAG = "BackupFileDao";

    /**
     * Matches rows on uid, sn and type together. The returned list is always a new object, and it
     * is empty when nothing matches or the query throws SQLException.
     */
    public static List<BackupFile> all(final long uid, final String sn, int type) {
        List<BackupFile> backupFileList = new ArrayList<>();
        try {

            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, Integer> queryBuilder = dao.queryBuilder();

            // Column names here are plain strings, so they must equal the names BackupFile
            // declares, or the query fails and the method returns an empty list.
            queryBuilder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type);

            List<BackupFile> list = queryBuilder.query();
            backupFileList.addAll(list);

        } catch (SQLException ignore) {
        }
        return backupFileList;
    }

    /**
     * Returns true when the delete succeeds. It returns false for null or if the delete threw.
     */
    public static boolean delete(BackupFile backupFile) {
        if (backupFile != null) {
            try {
                Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
                dao.delete(backupFile);
            } catch (SQLException ignore) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Sets status on every row that matches uid, sn and type. It returns false only if the lookup
     * or the batch call throws. A row whose own update throws is skipped: with three matches where
     * the second fails, rows one and three change and the result is still true. Zero matches also
     * gives true.
     */
    public static boolean update(long uid, String sn, int type, int status) {
        try {
            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, Integer> builder = dao.queryBuilder();
            Where<BackupFile, Integer> where = builder.where();
            where.eq("uid", uid).and().eq("sn", sn).and().eq("type", type);

            List<BackupFile> backupFiles = new ArrayList<>(builder.query());

            // callBatchTasks runs the whole loop as one batch. It declares Exception, which is why
            // the outer catch is Exception rather than SQLException.
            dao.callBatchTasks(() -> {
                for (BackupFile backupFile : backupFiles) {
                    try {
                        backupFile.setStatus(status);
                        dao.update(backupFile);
                    } catch (SQLException ignore) {
                    }
                }

                // Callable has to return a value, and this one is ignored.
                return null;
            });

        } catch (Exception ignore) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when the update succeeds. It returns false for null or if the update threw.
     */
    public static boolean update(BackupFile backupFile) {
        if (backupFile == null) {
            return false;
        } else {

            try {
                Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
                dao.update(backupFile);
            } catch (SQLException ignore) {
                return false;
            }
        }

        return true;
    }

    // 删除备份文件记录
    public static BackupFile deleteBackupFile(long uid, String sn, String path, int type) {

        // Returns the record that was deleted. Returns null when nothing matches uid, sn, path
        // and type, or when the delete failed.
        BackupFile backupFile = BackupFileDao.getBackupInfo(uid, sn, path, type);
        if (backupFile != null) {
            try {
                Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
                // ORMLite deletes by the record's id, so the row removed is the one getBackupInfo
                // found. If that lookup threw, getBackupInfo has already turned the error into
                // null.
                dao.delete(backupFile);

            } catch (SQLException ignore) {
                return null;
            }
        }

        return backupFile;
    }

    // 清空已备份文件记录
    public static void clearBackupFile(long uid, String sn) {

        // Removes every record for uid and sn, whatever its type or path. A failure leaves all
        // rows in place and gives the caller no signal.
        try {
            final Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            DeleteBuilder<BackupFile, Integer> builder = dao.deleteBuilder();
            builder.where().eq("uid", uid).and().eq("sn", sn);
            builder.delete();
        } catch (SQLException ignore) {
        }
    }

    // 获取备份文件记录对象
    public static BackupFile getBackupInfo(long uid, String sn, String path, int type) {
        try {
            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, Integer> builder = dao.queryBuilder();
            // queryForFirst returns a single row; if several rows share all four keys, which one
            // comes back is not fixed because no order is given. Null means no match or an
            // SQLException.
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type).and().eq("path", path);

            return builder.queryForFirst();
        } catch (SQLException ignore) {
        }

        return null;
    }

    // 插入备份文件记录
    public static int insertBackupFile(BackupFile backupFile) {

        // Returns 1 both when a record with the same uid, sn, type and path already exists and
        // when a new record is written. In the first case the passed object is not saved, so its
        // own values, such as time or status, are dropped. Returns -1 when createOrUpdate reports
        // neither a create nor an update, or on SQLException.
        try {
            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, Integer> builder = dao.queryBuilder();
            builder.where().eq("uid", backupFile.getUid()).and().eq("sn", backupFile.getSn()).and().eq("type", backupFile.getType()).and().eq("path", backupFile.getPath());
            BackupFile exist = builder.queryForFirst();
            if (exist != null) {
                return 1;
            }

            // createOrUpdate chooses between create and update by the object's id, so an object
            // carrying the id of an existing row overwrites that row.
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(backupFile);
            if (status.isCreated() || status.isUpdated()) {
                return 1;
            } else {
                return -1;
            }
        } catch (SQLException ignore) {
        }

        return -1;
    }

    // 重置备份相册最新修改时间
    public static void resetBackupAlbum(long uid, String sn) {
        // Passes BackupType.ALBUM as the type, so only album records are reset.
        resetBackup(uid, sn, BackupType.ALBUM);
    }

    // Resets the latest modification time of the given backup type (1 album, 2 video).
    public static void resetBackup(long uid, String sn, int type) {

        // Only rows of this type are changed. Each row goes through update(BackupFile), whose
        // result is not checked here.
        try {
            // Each matching row gets time 0L. An SQLException from the lookup exits before any row
            // changes, and update(BackupFile) catches its own failures.
            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, Integer> builder = dao.queryBuilder();
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type);
            List<BackupFile> backupFileList = builder.query();
            if (backupFileList != null) {
                for (BackupFile backupFile : backupFileList) {
                    backupFile.setTime(0L);
                    update(backupFile);
                }
            }
        } catch (SQLException ignore) {
        }
    }
}
