/*
 * Adds a lastmodified column to conf_dialogs and fills it with the current time in milliseconds,
 * written as a quoted string. If the ALTER fails, for example because the column already exists,
 * the update step is skipped and the error is only logged.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/**
 * Adds the lastmodified column to the conference dialogs table.
 */
public class Conferences1to2 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DBManager.openWritableDB();
            DBManager.execSQL(db, "ALTER TABLE conf_dialogs ADD lastmodified");
            cursor = DBManager.rawQuery(db, "SELECT * FROM conf_dialogs", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The UPDATE has no WHERE clause, so each pass writes every row. The loop runs
                    // once per existing row, and with no rows lastmodified stays null.
                    DBManager.execSQL(db, "UPDATE conf_dialogs SET lastmodified='" + System.currentTimeMillis() + "'");
                }
            }
        } catch (Exception e) {
            Logger.w("Conference update error. DB: conf_dialogs", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(db);
        }
    }

    @Override
    public int getDBVersion() {
        return 2;
    }
}
