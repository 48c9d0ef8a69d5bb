/*
 * Adds an integer isAutoOTREnable column to each table named by Contacts0to1.listTables() that
 * currently exists, and reports 4 as its database version.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts3to4 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		ArrayList<String> tablelist = Contacts0to1.listTables();
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();

			for (int i = 0; i < tablelist.size(); i++) {
				final String currentTable = tablelist.get(i);
				// Names whose table is absent are skipped rather than altered.
				if (SQLUtils.existsTable(currentTable)) {
					try {
						// This inner catch is per table: an ALTER that throws, for instance
						// because the column is already present, is logged and the loop goes on to
						// the next table.
						DBManager.execSQL(db, "ALTER TABLE " + currentTable + " ADD COLUMN isAutoOTREnable INTEGER");
					} catch (Exception e) {
						Logger.w("contacts update error.", e);
					}
				}
			}
		} catch (Exception e) {
			Logger.w("contacts update error.", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 4;
	}
}
