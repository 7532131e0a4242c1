/*
 * Stores and reads the safe box transfer records as SafeBoxTrans rows in an OrmLite table, and
 * each static method fetches the DAO from the shared DatabaseHelper for the application context.
 * Reads filter by user id and device serial, and then by type, completion flag, error text, paths,
 * id or parent id, and they sort the newest rows first by time. Writes insert, update or delete
 * single rows, or run many inserts or path updates inside one callBatchTasks block. Every method
 * catches SQLException: reads then return what was collected, which is an empty list, and boolean
 * writes return false. The type column uses 1 for download and 2 for upload, as getTransferType
 * and isDownload map it.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.helper.DatabaseHelper;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Description：安全文件夹上传下载记录表
 */

public class SafeBoxTransferDao {
    private static final String TAG = "SafeBoxTransferDao";

    /**
     * 获取上传下载记录
     *
     * @param uid
     * @param sn
     * @param type       1是下载队列 2是上传队列
     * @param isComplete
     * @return
     */
    public static List<SafeBoxTrans> all(long uid, String sn, int type, boolean isComplete) {
        // The list is filled only after the query succeeds, so a failed query gives an empty list
        // and never null.
        List<SafeBoxTrans> list = new ArrayList<>();
        try {
            QueryBuilder<SafeBoxTrans, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).queryBuilder();

            // All four conditions are joined with AND. For example, type 2 with isComplete false
            // lists the pending uploads of this user on this device.
            queryBuilder.where()
                    .eq("uid", uid).and()
                    .eq("sn", sn).and()
                    .eq("type", type).and()
                    .eq("isComplete", isComplete);

            // Passing false sorts descending, so the record with the latest time comes first.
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
            DeleteBuilder<SafeBoxTrans, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).deleteBuilder();
            // Only uid and sn are matched, so records of both types and of any completion state
            // are removed.
            builder.where().eq("uid", uid).and().eq("sn", sn);

            builder.delete();

            // The count of deleted rows is not checked, so true also comes back when no row
            // matched.
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 单条写入上传下载记录
     *
     * @param item
     * @return
     */
    public static boolean insert(SafeBoxTrans item) {
        // A null item returns false without touching the database.
        if (item == null) {
            return false;
        }

        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).create(item);

            return true;
        } catch (SQLException e) {
        }

        return false;
    }

    /**
     * 根据记录ID，查询列表
     *
     * @param id
     * @return
     */
    public static List<SafeBoxTrans> query(long id) {
        List<SafeBoxTrans> list = new ArrayList<>();
        try {
            QueryBuilder<SafeBoxTrans, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).queryBuilder();

            // A single id is matched but a list is returned; callers test whether it is empty to
            // learn if the record exists.
            queryBuilder.where().eq("id", id);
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
            DeleteBuilder<SafeBoxTrans, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).deleteBuilder();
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
    public static boolean update(SafeBoxTrans history) {
        if (history == null) {
            return false;
        }

        try {
            // The row is found by the object's id and all of its columns are written; the count of
            // updated rows is ignored.
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).update(history);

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
    public static ArrayList<SafeBoxTrans> insert(final ArrayList<SafeBoxTrans> list) {
        // Nothing is written unless EmptyUtils reports the list as non-empty.
        if (!EmptyUtils.isEmpty(list)) {
            try {
                final Dao<SafeBoxTrans, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext())
                        .getDao(SafeBoxTrans.class);
                // callBatchTasks runs the loop with auto-commit turned off, so the inserts are
                // grouped and not committed one by one.
                dao.callBatchTasks(new Callable<Void>() {
                    public Void call() {
                        for (SafeBoxTrans item : list) {
                            // Each create is caught on its own, so a failing item is skipped and
                            // the rest are still inserted.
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

        // The argument itself is returned in every case, whether or not any insert succeeded.
        return list;
    }

    /**
     * Points every download record (type 1) of the user at a new destination. The matching rows
     * are loaded first, then toPath is set on each one and written inside one batch. sn is not in
     * the filter, so the records of all devices are changed.
     */
    public static boolean update(String uid, String toPath) {
        try {
            List<SafeBoxTrans> list = new ArrayList<>();
            final Dao<SafeBoxTrans, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class);
            QueryBuilder<SafeBoxTrans, Long> queryBuilder = dao.queryBuilder();

            queryBuilder.where()
                    .eq("uid", uid).and()
                    .eq("type", 1);
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());

            // A row that fails to update is skipped. The method returns true once the batch has
            // run, and false only when the query or the batch itself throws.
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() {
                    for (SafeBoxTrans item : list) {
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
            DeleteBuilder<SafeBoxTrans, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).deleteBuilder();
            // The paths are bound through SelectArg, so they go into the statement as parameters
            // and are not spliced into the SQL. This keeps quotes or other special characters in
            // file paths from breaking it.
            builder.where().eq("uid", uid).and().eq("sn", sn).and()
                    .eq("srcPath", new SelectArg(srcPath)).and().eq("toPath", new SelectArg(toPath))
                    .and().eq("isComplete", false);

            builder.delete();
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 清除上传下载记录
     *
     * @param uid
     * @param sn
     * @param type       1是下载队列 2是上传队列
     * @param isComplete
     * @return
     */
    public static boolean clear(long uid, String sn, int type, boolean isComplete, String exception) {
        // Works like the four-argument clear, but only rows whose exception text equals the given
        // string are removed. For example, only the failures that carry one error message are
        // dropped.
        try {
            DeleteBuilder<SafeBoxTrans, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).deleteBuilder();
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type)
                    .and().eq("isComplete", isComplete).and()
                    .eq("exception", new SelectArg(exception));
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
     * @param srcPath
     * @param toPath
     * @return
     */
    public static List<SafeBoxTrans> query(long uid, String sn, String srcPath, String toPath, boolean isComplete) {
        List<SafeBoxTrans> list = new ArrayList<>();
        try {
            QueryBuilder<SafeBoxTrans, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).queryBuilder();

            // Finds out whether the same source-to-destination transfer already has a record in
            // the given completion state; an empty list means it has none.
            queryBuilder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isComplete", isComplete).and().eq("srcPath", new SelectArg(srcPath)).and().eq("toPath", new SelectArg(toPath));
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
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
    public static List<SafeBoxTrans> all(long uid, String sn, int type, boolean isComplete, String exception) {
        List<SafeBoxTrans> list = new ArrayList<>();
        try {
            QueryBuilder<SafeBoxTrans, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).queryBuilder();

            // The exception text must match exactly and is bound as a parameter. This lists only
            // the records of one failure kind.
            queryBuilder.where()
                    .eq("uid", uid).and()
                    .eq("sn", sn).and()
                    .eq("type", type).and()
                    .eq("exception", new SelectArg(exception)).and()
                    .eq("isComplete", isComplete);
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
    }

    /**
     * 清除上传下载记录
     *
     * @param uid
     * @param sn
     * @param type       1是下载队列 2是上传队列
     * @param isComplete
     * @return
     */
    public static boolean clear(long uid, String sn, int type, boolean isComplete) {
        try {
            DeleteBuilder<SafeBoxTrans, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).deleteBuilder();
            // For example, type 1 with isComplete true removes only the finished downloads of the
            // user on this device.
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type)
                    .and().eq("isComplete", isComplete);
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
    public static List<SafeBoxTrans> query(long uid, String sn, String pid, boolean isComplete) {
        ArrayList<SafeBoxTrans> list = new ArrayList<>();
        try {
            QueryBuilder<SafeBoxTrans, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).queryBuilder();
            // Matches the records that share the parent id pid in the given completion state,
            // newest first.
            queryBuilder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isComplete", isComplete).and()
                    .eq("pid", pid);
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }

        return list;
    }

    /**
     * The row is deleted by the object's id; a null argument returns false.
     */
    public static boolean delete(SafeBoxTrans trans) {
        if (trans == null) {
            return false;
        }

        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SafeBoxTrans.class).delete(trans);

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
     * This is the reverse of getTransferType: only 1 counts as a download, so 2 and every other
     * value give false.
     */
    public static boolean isDownload(int type) {
        return type == 1;
    }
}
