/*
 * Creates the persist_dialogs table with six VARCHAR columns unless it already exists, and reports
 * database version 1.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class Dialogs0to1 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		// Returning early when the table is present means no database is opened at all; the IF NOT
		// EXISTS clause covers the same case again at the SQL level.
		if(SQLUtils.existsTable("persist_dialogs")){
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			String createConfStoreTable = "CREATE TABLE IF NOT EXISTS persist_dialogs (dialogid VARCHAR, contactid VARCHAR, contactname VARCHAR, topic VARCHAR, login VARCHAR, tr VARCHAR)";
	        Logger.i("Creating sqlite table: persist_dialogs");
	        DBManager.execSQL(db, createConfStoreTable);	      
		} catch (Exception e) {
			Logger.w("ConferenceStore create tables error. DB: persist_dialogs", e);
		} finally {
			DBManager.safeClose(db);
		}	
	}

	@Override
	public int getDBVersion() {
		return 1;
	}

}
