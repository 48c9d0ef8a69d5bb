/*
 * Adds an id2 column to BeepContacts, but only when that table exists. An error, such as the
 * column already being present, is logged rather than thrown, and the connection is closed in
 * every case.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class BeepContacts1to2 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        if (SQLUtils.existsTable("BeepContacts")) {
            SQLiteDatabase db = null;
            try {
                db = DBManager.openWritableDB();
                DBManager.execSQL(db, "ALTER TABLE BeepContacts ADD COLUMN id2 VARCHAR");
            } catch (Exception e) {
                Logger.w("beep contacts update error.", e);
            } finally {
                DBManager.safeClose(db);
            }
        }
    }

    @Override
    public int getDBVersion() {
        return 2;
    }
}
