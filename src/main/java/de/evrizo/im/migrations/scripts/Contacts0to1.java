/*
 * Adds an onlineNotif INTEGER column to every contact table. It also provides listTables, which
 * Contacts1to2 and Contacts2to3 reuse to find the same tables.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts0to1 implements IMigrationScript {

    /**
     * Returns the names of tables matching the pattern, sorted by name and read on a readable
     * connection. On an error, the names gathered so far are returned and the error is logged, so
     * an empty list can mean either no such tables or a failed read. In LIKE the underscore
     * matches any single character, so CLX matches as well as CL_1. SQLite's LIKE also ignores
     * ASCII case by default.
     */
    public static ArrayList<String> listTables() {
        ArrayList<String> tables = new ArrayList<String>();
        SQLiteDatabase db = null;
        try {
            db = DBManager.openReadableDB();
            Cursor cursor = DBManager.rawQuery(db, "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'CL_%' ORDER BY name", null);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the
            // isAfterLast check stops the do-while from reading a row that is not there.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    tables.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.w("contacts update error.", e);
        } finally {
            DBManager.safeClose(db);
        }
        return tables;

    }

    @Override
    public void run() throws Exception {
        int pos;
        // The table list is read before the writable connection is opened. A failing ALTER is
        // logged and the remaining tables are still altered.
        ArrayList<String> tables = listTables();
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            for (pos = 0; pos < tables.size(); pos++) {
                String CUR_TABLE = tables.get(pos);
                // Each listed name is checked again with existsTable before it is altered.
                if (SQLUtils.existsTable(CUR_TABLE)) {
                    try {
                        DBManager.execSQL(db, "ALTER TABLE " + CUR_TABLE + " ADD COLUMN onlineNotif INTEGER");
                    } catch (Exception e) {
                        Logger.w("contacts update error.", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("contacts update error.", e);
        } finally {
            DBManager.safeClose(db);
        }

    }

    @Override
    public int getDBVersion() {
        return 1;
    }


}
