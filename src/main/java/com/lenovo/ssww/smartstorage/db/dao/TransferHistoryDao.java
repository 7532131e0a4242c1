/*
 * Stores the device transfer records as TransferHistory rows in an OrmLite table, reached through
 * the shared DatabaseHelper. The table holds both upload and download records and backup records,
 * told apart by the isBackup flag. The transfer list, clear and batch update methods add isBackup
 * false, while deleteBackup acts only on rows with isBackup true. Lookups and removals by id,
 * paths or parent id do not filter on isBackup, and clear() and clear(uid, sn) remove both kinds.
 * Reads return the newest first and an empty list on SQLException, and boolean writes return false
 * on it.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.helper.DatabaseHelper;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * <p>Description：设备传输记录表
 */

public class TransferHistoryDao {

    private static final String TAG = "TransferHistoryDao";

    /**
     * 获取上传下载记录（不含备份记录）
     *
     * @param uid
     * @param sn
     * @param type       1是下载队列 2是上传队列
     * @param isComplete
     * @return
     */
    public static List<TransferHistory> all(long uid, String sn, int type, boolean isComplete) {
        List<TransferHistory> list = new ArrayList<>();
        try {
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).queryBuilder();

            // isBackup false keeps backup rows out. For example, type 1 with isComplete true lists
            // only the finished downloads.
            queryBuilder.where()
                    .eq("uid", uid).and()
                    .eq("sn", sn).and()
                    .eq("type", type).and()
                    .eq("isComplete", isComplete).and()
                    .eq("isBackup", false);

            // Descending by time, so the most recent record comes first.
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
    }

    /**
     * 清空用户历史记录
     *
     * @param uid
     * @param sn
     * @return
     */
    public static boolean clear(long uid, String sn) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).deleteBuilder();
            // There is no isBackup filter, so the backup records of this user and device are
            // removed as well.
            builder.where().eq("uid", uid).and().eq("sn", sn);

            builder.delete();

            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 删除备份记录
     *
     * @param uid
     * @param sn
     * @param backupPath
     * @param backupType
     */
    public static void deleteBackup(long uid, String sn, String backupPath, String backupType) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).deleteBuilder();
            // Removes the backup records of one path and one backup type for the user and device;
            // the path is bound as a SelectArg parameter.
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn)
                    .and().eq("isBackup", true)
                    .and().eq("backupPath", new SelectArg(backupPath))
                    .and().eq("backupType", backupType);

            // The method returns nothing, so a failed delete is not reported to the caller.
            builder.delete();

        } catch (SQLException e) {
        }
    }

    /**
     * 单条写入上传下载记录
     *
     * @param item
     * @return
     */
    public static boolean insert(TransferHistory item) {
        // A null item returns false without touching the database.
        if (item == null) {
            return false;
        }

        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).create(item);

            return true;
        } catch (SQLException e) {
        }

        return false;
    }

    /**
     * 根据uid和sn查询已存在的文件是否存在
     *
     * @param uid
     * @param sn
     * @param srcPath
     * @param toPath
     * @return
     */
    public static List<TransferHistory> query(long uid, String sn, String srcPath, String toPath, boolean isComplete) {
        List<TransferHistory> list = new ArrayList<>();
        try {
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(srcPath);
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).queryBuilder();

            // Tells whether the same source-to-destination transfer already has a record in the
            // given completion state. Backup rows are not excluded here.
            queryBuilder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isComplete", isComplete).and().eq("srcPath", new SelectArg(srcPath)).and().eq("toPath", new SelectArg(toPath));
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
    }

    /**
     * 根据记录ID，删除记录
     *
     * @param id
     * @return
     */
    public static boolean remove(long id) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).deleteBuilder();
            // Deletes the one row with this id; true is returned even when no row had it.
            builder.where().eq("id", id);

            builder.delete();
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 单条更新上传下载记录
     *
     * @param history
     * @return
     */
    public static boolean update(TransferHistory history) {
        if (history == null) {
            return false;
        }

        try {
            // All columns of the row with the object's id are written, and the count of updated
            // rows is ignored.
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).update(history);

            return true;
        } catch (SQLException e) {
        }

        return false;
    }

    /**
     * 插入多条下载任务
     *
     * @param list 待插入列表
     * @return 新插入传输记录列表
     */
    public static ArrayList<TransferHistory> insert(final ArrayList<TransferHistory> list) {
        // Nothing is written unless EmptyUtils reports the list as non-empty, and the same list
        // object is returned either way.
        if (!EmptyUtils.isEmpty(list)) {
            try {
                final Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext())
                        .getDao(TransferHistory.class);
                // callBatchTasks runs the loop with auto-commit turned off, so the inserts are
                // grouped and not committed one at a time.
                dao.callBatchTasks(new Callable<Void>() {
                    public Void call() {
                        for (TransferHistory item : list) {
                            // Each create is caught on its own, so one failing record does not
                            // stop the others.
                            try {
                                dao.create(item);
                            } catch (SQLException ex) {
                            }
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
            }
        }

        return list;
    }

    /**
     * Sets a new destination path on every non-backup download record (type 1) of the user. sn is
     * not matched, so the records of all devices are changed.
     */
    public static boolean update(String uid, String toPath) {
        try {
            final Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> queryBuilder = dao.queryBuilder();

            queryBuilder.where()
                    .eq("uid", uid).and()
                    .eq("type", 1).and()
                    .eq("isBackup", false);
            queryBuilder.orderBy("time", false);
            // The results are copied into a final list so that the anonymous Callable can read
            // them.
            final List<TransferHistory> finalList = new ArrayList<>(queryBuilder.query());

            dao.callBatchTasks(new Callable<Void>() {
                public Void call() {
                    // A row that fails to update is skipped. True still comes back after the
                    // batch, and false only if the query or the batch itself throws.
                    for (TransferHistory item : finalList) {
                        try {
                            item.setToPath(toPath);
                            dao.update(item);
                        } catch (SQLException ex) {
                        }
                    }
                    return null;
                }

            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据来源和目标目录，删除记录. Only unfinished rows: callers remove a live or failed task
     * this way, and an earlier finished record of the same file stays listed.
     *
     * @param srcPath
     * @return
     */
    public static boolean remove(long uid, String sn, String srcPath, String toPath) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).deleteBuilder();
            // The paths go in as bound parameters, so special characters in file paths do not
            // alter the statement.
            builder.where().eq("uid", uid).and().eq("sn", sn).and()
                    .eq("srcPath", new SelectArg(srcPath)).and().eq("toPath", new SelectArg(toPath))
                    .and().eq("isComplete", false);

            builder.delete();
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    public static boolean clear(long uid, String sn, int type, boolean isComplete) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).deleteBuilder();
            // Only non-backup rows of the given type and completion state are removed. For
            // example, type 2 with isComplete false drops the pending uploads.
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type)
                    .and().eq("isComplete", isComplete).and()
                    .eq("isBackup", false);
            builder.delete();
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 清除备份列表
     *
     * @param uid
     * @param sn
     * @param backupType
     */
    public static void deleteBackup(long uid, String sn, String backupType) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).deleteBuilder();
            // With no path condition, every backup record of this backup type for the user and
            // device is removed. Failures are not reported.
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isBackup", true)
                    .and().eq("backupType", backupType);

            builder.delete();

        } catch (SQLException e) {
        }
    }

    /**
     * 获取上传下载记录
     *
     * @param uid
     * @param sn
     * @param type       1是下载队列 2是上传队列
     * @param isComplete
     * @return
     */
    public static List<TransferHistory> all(long uid, String sn, int type, boolean isComplete, String exception) {
        List<TransferHistory> list = new ArrayList<>();
        try {
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).queryBuilder();

            // The exception text must match exactly and is bound as a parameter; backup rows are
            // excluded.
            queryBuilder.where()
                    .eq("uid", uid).and()
                    .eq("sn", sn).and()
                    .eq("type", type).and()
                    .eq("isComplete", isComplete).and()
                    .eq("exception", new SelectArg(exception)).and()
                    .eq("isBackup", false);
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
    }

    /**
     * 批量更新未完成传输记录的状态
     *
     * @param uid
     * @param sn
     * @param type
     * @param statusSrc
     * @return
     */
    public static boolean update(long uid, String sn, int type, int statusSrc) {
        // Sets status to statusSrc on every unfinished, non-backup record of the given type for
        // the user and device. For example, it can give all pending uploads (type 2) one status
        // value.
        try {
            final Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class);

            QueryBuilder<TransferHistory, Long> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isBackup", false)
                    .and().eq("isComplete", false).and().eq("type", type);

            // The rows are loaded and fixed in a final list before the batch, and the Callable
            // then updates them one by one.
            final ArrayList<TransferHistory> finalList = new ArrayList<>(queryBuilder.query());

            dao.callBatchTasks(new Callable<Void>() {
                public Void call() {
                    for (TransferHistory item : finalList) {
                        try {
                            // A row that fails is skipped, so true can come back even when only
                            // some rows took the new status.
                            item.setStatus(statusSrc);
                            dao.update(item);
                        } catch (SQLException ex) {
                        }
                    }
                    return null;
                }

            });
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * 根据记录ID，查询列表
     *
     * @param id
     * @return
     */
    public static List<TransferHistory> query(long id) {
        List<TransferHistory> list = new ArrayList<>();
        try {
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).queryBuilder();

            // A single id is matched but a list is returned; callers test whether it is empty.
            queryBuilder.where().eq("id", id);
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
    }

    public static boolean clear(long uid, String sn, int type, boolean isComplete, String exception) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).deleteBuilder();
            // Like the four-argument clear, this skips backup rows, and it also requires an exact
            // match on the exception text.
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type)
                    .and().eq("isComplete", isComplete).and()
                    .eq("exception", new SelectArg(exception)).and()
                    .eq("isBackup", false);
            builder.delete();
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 根据uid和sn查询已存在的文件是否存在
     *
     * @param uid
     * @param sn
     * @param pid
     * @return
     */
    public static List<TransferHistory> query(long uid, String sn, String pid, boolean isComplete) {
        List<TransferHistory> list = new ArrayList<>();
        try {
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).queryBuilder();
            // Matches the records that share the parent id pid in the given completion state,
            // backups included, newest first.
            queryBuilder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isComplete", isComplete).and()
                    .eq("pid", pid);
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
    }

    /**
     * 清空所有传输记录
     *
     */
    public static boolean clear() {
        try {
            Dao<TransferHistory, Long> statusDao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            // Every row of the table is loaded into memory, backups included, and then all of them
            // are deleted by id in one call.
            List<TransferHistory> histories = statusDao.queryBuilder().query();
            statusDao.delete(histories);
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 删除一条历史记录
     *
     * @param transferHistory
     * @return
     */
    public static boolean delete(TransferHistory transferHistory) {
        // A null record returns false; otherwise the row is deleted by the object's id.
        if (transferHistory == null) {
            return false;
        }

        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(TransferHistory.class).delete(transferHistory);

            return true;
        } catch (SQLException e) {
        }

        return false;
    }

    /**
     * true maps to 1 (download) and false maps to 2 (upload), the values stored in the type
     * column.
     */
    public static int getTransferType(boolean isDownload) {
        if (isDownload) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Only 1 counts as a download; for example, isDownload(getTransferType(false)) is
     * isDownload(2), which is false.
     */
    public static boolean isDownload(int type) {
        return type == 1;
    }

}
