/*
 * Adds a BLOB encryptedpassword column to TRANSPORT_SETTINGS and reports database version 13.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport12to13 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			String addColumnSQL = "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN encryptedpassword BLOB";
			// A failed ALTER, for example because the column already exists, is logged and
			// swallowed, so run returns normally.
			DBManager.execSQL(db, addColumnSQL);
		} catch (Exception e) {
			Logger.w("Transport update error.", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 13;
	}
}
