/*
 * Adds a lastmodified column to persist_dialogs and stamps the existing rows with the current time
 * in milliseconds, reporting database version 2.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Dialogs1to2 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DBManager.openWritableDB();
			// adds the "lastmodified" column and sets it to the current time
			// for all existing rows
			DBManager
					.execSQL(db, "ALTER TABLE persist_dialogs ADD lastmodified");
			// The cursor only sets how many times the loop runs; its row data is never read.
			cursor = DBManager.rawQuery(db, "SELECT * FROM persist_dialogs",
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// The UPDATE has no WHERE clause, so each pass writes a fresh
					// System.currentTimeMillis() value, as a quoted string, into every row; on an
					// empty table the body never runs.
					DBManager
							.execSQL(db,
									"UPDATE persist_dialogs SET lastmodified='"
											+ System.currentTimeMillis() + "'");
				}
			}
		} catch (Exception e) {
			Logger.w("Dialogs update error. DB: persist_dialogs", e);
		} finally {
			// The cursor is closed before the database handle is released.
			if (cursor != null) {
				cursor.close();
			}
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 2;
	}

}
