/*
 * Adds the savehistory BOOLEAN column to TRANSPORT_SETTINGS with no default, so existing rows read
 * NULL rather than false.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport16to17 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			DBManager.execSQL(db, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN savehistory BOOLEAN");
		} catch (Exception e) {
			// A failure is logged and swallowed, so a caller cannot tell from run whether the
			// column was added.
			Logger.w("Transport update error.", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 17;
	}
}
