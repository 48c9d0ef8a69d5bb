/*
 * Adds the japserveryahoo BOOLEAN column to TRANSPORT_SETTINGS. It then scans all rows, and if any
 * tr value starts with Y, it sets that column on every Y row; the rest stay NULL. Errors end as a
 * logged warning and never reach the caller.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport3to4 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            DBManager.execSQL(db, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN japserveryahoo BOOLEAN");

            c = DBManager.rawQuery(db, "SELECT * FROM TRANSPORT_SETTINGS", null);
            if (c != null) {
                int index = c.getColumnIndex("tr");
                while (c.moveToNext()) {
                    // A NULL or empty tr throws here, which aborts the scan and leaves any Y rows
                    // not yet updated as NULL.
                    char ch = c.getString(index).charAt(0);
                    if (ch == 'Y') {
                        // The quoted 'false' is stored as text, since BOOLEAN's numeric affinity
                        // keeps a non-numeric string unchanged. For rows YA and JB, YA gets
                        // 'false' and JB stays NULL.
                        DBManager.execSQL(db, "UPDATE TRANSPORT_SETTINGS SET japserveryahoo='false' WHERE substr(tr, 1, 1)='Y'");
                    }
                }
            }

        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(db);
        }
    }

    @Override
    public int getDBVersion() {
        return 4;
    }

}
