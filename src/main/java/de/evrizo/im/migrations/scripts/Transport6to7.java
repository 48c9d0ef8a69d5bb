/*
 * Adds two columns to TRANSPORT_SETTINGS, beepstate as INTEGER and reallogin as text, both NULL
 * for existing rows.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport6to7 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            DBManager.execSQL(db, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN beepstate INTEGER");
            // An error in the first ALTER skips this one, and an error here keeps beepstate, so
            // the table may end with only one new column.
            DBManager.execSQL(db, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN reallogin VARCHAR");
        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    @Override
    public int getDBVersion() {
        return 7;
    }
}
