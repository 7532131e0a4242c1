/*
 * Keeps each user's search history as SearchHistory rows in an OrmLite table, reached through the
 * shared DatabaseHelper. getAll lists one user's entries with the newest first, insert and delete
 * handle single entries, and clear removes all entries of one user. Every method catches
 * SQLException: reads then give an empty list and writes give false.
 */
package com.lenovo.ssww.smartstorage.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.db.bean.SearchHistory;
import com.lenovo.ssww.smartstorage.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description：搜索历史表
 */

public class SearchHistoryDao {

    /**
     * 清空用户历史记录
     *
     * @param uid
     * @return
     */
    public static boolean clear(long uid) {
        try {
            DeleteBuilder<SearchHistory, Long> builder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SearchHistory.class).deleteBuilder();
            // Only uid is matched, so the entries of other users stay.
            builder.where().eq("uid", uid);
            // The count of deleted rows is ignored, so true means only that no SQLException was
            // thrown.
            builder.delete();
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * 删除一条历史记录
     *
     * @param history
     * @return
     */
    public static boolean delete(SearchHistory history) {
        // A null entry returns false without touching the database.
        if (history == null) {
            return false;
        }

        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SearchHistory.class).delete(history);
            return true;
        } catch (SQLException e) {
        }

        return false;
    }

    public static List<SearchHistory> getAll(long uid) {

        List<SearchHistory> list = new ArrayList<>();
        try {
            QueryBuilder<SearchHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SearchHistory.class).queryBuilder();

            queryBuilder.where().
                    eq("uid", uid);
            // Sorting by time descending puts the most recent search first; a user with no entries
            // gets an empty list.
            queryBuilder.orderBy("time", false);
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
        }
        return list;
    }

    public static boolean insert(SearchHistory history) {
        // A null entry is refused before any database access.
        if (history == null) {
            return false;
        }

        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(SearchHistory.class).create(history);

            return true;
        } catch (SQLException e) {
        }

        return false;
    }
}
