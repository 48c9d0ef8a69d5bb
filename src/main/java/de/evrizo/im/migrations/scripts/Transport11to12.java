/*
 * Adds an INTEGER isinpush column to TRANSPORT_SETTINGS and reports database version 12.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport11to12 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			String addColumnSQL = "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN isinpush INTEGER";
			// A failed ALTER, for example because the column already exists, is logged with its
			// own message and swallowed.
			DBManager.execSQL(db, addColumnSQL);
		} catch (Exception e) {
			Logger.w("Transport update 11 to 12 error", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 12;
	}

}
