/*
 * Adds resource and priority text columns to TRANSPORT_SETTINGS. It then scans every row, and when
 * a row's tr value starts with J, it fills both columns on all J rows with fixed values; other
 * rows keep NULL. Errors are logged, not thrown.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport1to2 implements IMigrationScript {
    public void run() throws Exception {
	Cursor c = null;
	SQLiteDatabase db = null;
	try {
	    db = DBManager.openWritableDB();
	    DBManager.execSQL(db, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN resource VARCHAR");
	    DBManager.execSQL(db, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN priority VARCHAR");

	    c = DBManager.rawQuery(db, "SELECT * FROM TRANSPORT_SETTINGS", null);
	    if (c != null) {
		int index = c.getColumnIndex("tr");
		while (c.moveToNext()) {
		    // A NULL or empty tr throws here, which the catch turns into a warning and which ends
		    // the scan.
		    char ch = c.getString(index).charAt(0);
		    if (ch == 'J') {
			// The WHERE clause matches every J row, so for rows JA and YB only JA gets the values.
			DBManager.execSQL(db, "UPDATE TRANSPORT_SETTINGS SET resource='IM+ Android', priority='5' WHERE substr(tr, 1, 1)='J'");
		    }
		}
	    }
	} catch (Exception e) {
	    Logger.w("Transport update error.", e);
	} finally {
	    // The cursor is closed before the database it reads from.
	    if (c != null) {
		c.close();
	    }
	    DBManager.safeClose(db);
	}
    }

    public int getDBVersion() {
	return 2;
    }
}
