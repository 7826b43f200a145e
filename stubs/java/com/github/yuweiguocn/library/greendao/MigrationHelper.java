package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for GreenDaoUpgradeHelper's MigrationHelper (not served by Maven Central), with the
 * members this app calls. On a schema upgrade it copies each listed DAO's table aside, lets the
 * listener drop and recreate every table, and copies back the columns the old and new tables
 * share. A new NOT NULL column gets 0; a table that did not exist before starts empty.
 */
public final class MigrationHelper {

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    private MigrationHelper() {
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> saved = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (!columns(db, table).isEmpty()) {
                String temp = table + "_TEMP";
                db.execSQL("DROP TABLE IF EXISTS \"" + temp + "\"");
                db.execSQL("CREATE TEMPORARY TABLE \"" + temp + "\" AS SELECT * FROM \"" + table + "\"");
                saved.add(table);
            }
        }
        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);
        for (String table : saved) {
            String temp = table + "_TEMP";
            Map<String, Boolean> oldColumns = columns(db, temp);
            List<String> target = new ArrayList<>();
            List<String> source = new ArrayList<>();
            for (Map.Entry<String, Boolean> column : columns(db, table).entrySet()) {
                String quoted = "\"" + column.getKey() + "\"";
                if (oldColumns.containsKey(column.getKey())) {
                    target.add(quoted);
                    source.add(quoted);
                } else if (column.getValue()) {
                    target.add(quoted);
                    source.add("0");
                }
            }
            if (!target.isEmpty()) {
                db.execSQL("INSERT INTO \"" + table + "\" (" + TextUtils.join(",", target) + ") SELECT "
                        + TextUtils.join(",", source) + " FROM \"" + temp + "\"");
            }
            db.execSQL("DROP TABLE \"" + temp + "\"");
        }
    }

    /** Column name to its NOT NULL flag, in table order; empty when the table does not exist. */
    private static Map<String, Boolean> columns(Database db, String table) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int name = cursor.getColumnIndex("name");
            int notNull = cursor.getColumnIndex("notnull");
            while (cursor.moveToNext()) {
                result.put(cursor.getString(name), cursor.getInt(notNull) != 0);
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
