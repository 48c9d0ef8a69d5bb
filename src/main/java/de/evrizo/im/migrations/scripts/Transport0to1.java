/*
 * Creates the TRANSPORT_SETTINGS table as version 1, with nine VARCHAR columns for transport,
 * login, name, password, connection host and port, and flag settings.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport0to1 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		SQLiteDatabase db=null;
		try {
			db = DBManager.openWritableDB();
			// IF NOT EXISTS leaves an existing table as it is; the later Transport scripts add
			// their columns with ALTER TABLE.
			String createTransportSettingsTable = "CREATE TABLE IF NOT EXISTS TRANSPORT_SETTINGS (tr VARCHAR, login VARCHAR,"+
					" name VARCHAR, password VARCHAR," +
					" autoconn VARCHAR, encoding VARCHAR," +
					" host VARCHAR, port VARCHAR, ssl VARCHAR) ";
			DBManager.execSQL(db, createTransportSettingsTable);
		} catch (Exception e) {
			Logger.w("Transport update error.", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 1;
	}
}
