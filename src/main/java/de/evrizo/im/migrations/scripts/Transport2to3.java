/*
 * Adds an INTEGER status column to TRANSPORT_SETTINGS that is NOT NULL with default '4', so every
 * existing row reads 4 afterwards.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport2to3 implements IMigrationScript {
    public void run() throws Exception {
	SQLiteDatabase db = null;
	try {
	    db = DBManager.openWritableDB();
	    // SQLite needs a default to add a NOT NULL column to a table that may already hold rows.
	    DBManager.execSQL(db, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN status INTEGER NOT NULL DEFAULT '4'");
	} catch (Exception e) {
	    Logger.w("Transport update error.", e);
	} finally {
	    DBManager.safeClose(db);
	}
    }

    public int getDBVersion() {
	return 3;
    }
}
