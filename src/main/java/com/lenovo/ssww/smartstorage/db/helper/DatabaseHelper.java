/*
 * Opens and versions the app's SQLite database through OrmLite, creating six entity tables and
 * caching one DAO per entity class. getInstance hands out one static helper for the process, and
 * getDao memoizes DAOs in a map keyed by simple class name. onUpgrade reruns onCreate first, so
 * tables added after an older schema exist. It then adds the exception column to the two history
 * tables when the stored database predates version 2.
 */
package com.lenovo.ssww.smartstorage.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.bean.BackupSettings;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.bean.SearchHistory;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    public static final String DATABASE_NAME = "SSWW_SmartStorage.db";
    /**
     * OrmLite calls onUpgrade when the stored database has a lower version than this, and the
     * oldVersion < 2 branch there is keyed to this value.
     */
    private static final int DATABASE_VERSION = 2;
    private static DatabaseHelper instance;

    /**
     * Keyed by Class.getSimpleName(), so two entity classes with the same simple name in different
     * packages would share one entry.
     */
    private final Map<String, Dao> daos = new HashMap<>();

    private DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The Context from the first call builds the singleton; contexts passed on later calls are
     * ignored.
     */
    public static synchronized DatabaseHelper getInstance(final Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void close() {
        super.close();
        for (final String key : daos.keySet()) {
            daos.get(key);
        }
    }

    @Override
    public synchronized Dao getDao(final Class clazz) throws SQLException {
        final String key = clazz.getSimpleName();
        // A cached DAO is returned as is; only a miss reaches OrmLite's own getDao.
        Dao dao = daos.containsKey(key) ? daos.get(key) : null;

        // Nothing is cached when creation throws: the SQLException goes to the caller, and the
        // next call tries again.
        if (dao == null) {
            dao = super.getDao(clazz);
            daos.put(key, dao);
        }
        return dao;
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets onUpgrade run this whole method again without failing on
            // tables that already exist.
            TableUtils.createTableIfNotExists(connectionSource, UserSettings.class);
            TableUtils.createTableIfNotExists(connectionSource, TransferHistory.class);
            TableUtils.createTableIfNotExists(connectionSource, BackupFile.class);
            TableUtils.createTableIfNotExists(connectionSource, SafeBoxTrans.class);
            TableUtils.createTableIfNotExists(connectionSource, BackupSettings.class);
            TableUtils.createTableIfNotExists(connectionSource, SearchHistory.class);
        } catch (final SQLException e) {
            // The override cannot throw SQLException, so it is wrapped, and opening the database
            // fails with a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        // Creating tables first means any entity table missing from an older schema exists before
        // the ALTER statements below run.
        onCreate(database, connectionSource);

        // For example, a stored version-1 database (oldVersion 1) gets both ALTER TABLE
        // statements, while a version-2 database only gets the onCreate pass.
        if(oldVersion < 2) {
            try {
                // getDao here also fills the DAO cache, so later callers reuse these DAOs.
                this.getDao(TransferHistory.class).executeRaw("ALTER TABLE `trans_history` ADD COLUMN exception STRING DEFAULT null;");
                this.getDao(SafeBoxTrans.class).executeRaw("ALTER TABLE `safebox_trans_history` ADD COLUMN exception STRING DEFAULT null;");
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
