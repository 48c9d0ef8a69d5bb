/*
 * Small SQLite helpers that open and close databases through DBManager. Drop, rename and
 * table-existence failures are logged and swallowed instead of thrown.
 */
package de.evrizo.im.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.util.managers.DBManager;

import java.util.Enumeration;
import java.util.Hashtable;

public class SQLUtils {

    /**
     * action 1 builds DELETE and any other value builds SELECT *. Example: action 0, table t,
     * {a="x'y"} gives "SELECT * FROM t WHERE a='x''y'". With several entries the AND order follows
     * Hashtable enumeration, which is unspecified.
     */
    public static String createQuery(byte action, final String tableName, final Hashtable<String, String> columnsValuesCondition) {
        String res = action == 1 ? "DELETE FROM " : "SELECT * FROM ";
        res += tableName;
        // A null or empty map gives an unconditioned query, so action 1 would delete every row.
        if (columnsValuesCondition == null || columnsValuesCondition.isEmpty()) {
            return res;
        }
        boolean isFirst = true;
        res += " WHERE";
        for (Enumeration<String> enumeration = columnsValuesCondition.keys(); enumeration.hasMoreElements(); ) {
            String column = enumeration.nextElement();
            // escape single quotes inside the SQL string literal
            String value = columnsValuesCondition.get(column).replace("'", "''");
            if (!isFirst) {
                res += " AND " + column + "='" + value + "'";
            } else {
                res += " " + column + "='" + value + "'";
                isFirst = false;
            }
        }

        return res;
    }

    /**
     * The caller keeps ownership of db. An SQLException is logged, not rethrown.
     */
    public static void dropTable(final String tableName, SQLiteDatabase db) {
        try {
            Logger.i("Dropping sqlite table: " + tableName);
            String dropTableSql = "DROP TABLE IF EXISTS " + tableName;
			DBManager.execSQL(db, dropTableSql);
        } catch (SQLException e) {
            Logger.e("Drop table error, table: " + tableName, e);
        }
    }

    public static void dropTable(final String tableName) {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            dropTable(tableName, db);
        } finally {
            // The database is closed even if dropping fails.
            DBManager.safeClose(db);
        }
    }

    public static boolean existsTable(final String tableName) {
        boolean result = false;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DBManager.openReadableDB();

            // Bound parameter for the name. sqlite_master also lists indexes, views and triggers,
            // so any object with this name counts.
            final String sql = "SELECT name FROM sqlite_master WHERE name=?";
            c = DBManager.rawQuery(db, sql, new String[]{tableName});
            if (c != null) {
                result = c.getCount() > 0;
            }
        } catch (SQLException e) {
            // On error the method returns false.
            Logger.e("Try check existing table (" + tableName + ");", e);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                DBManager.safeClose(db);
            }
        }
        return result;
    }

    public static void renameTable(final String oldName, final String newName) {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            renameTable(oldName, newName, db);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * The caller owns db. Failures are logged only, so callers cannot tell whether the rename
     * happened.
     */
    private static void renameTable(final String oldName, final String newName, SQLiteDatabase db) {
        try {
            Logger.i("Renaming sqlite table: " + oldName);
            String renameTableSql = "ALTER TABLE " + oldName + " RENAME TO " + newName;
			DBManager.execSQL(db, renameTableSql);
        } catch (SQLException e) {
            Logger.e("Rename table error, table: " + oldName, e);
        }
    }
}
