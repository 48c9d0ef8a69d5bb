/*
 * Copies every entry of the IMPLUS_PREFS SharedPreferences into the SQLite table settings_tbl,
 * reporting version 1. run first drops settings_tbl and recreates it with key, type and value
 * columns. It then reads all preferences and writes each one through a
 * SqlLitePersistentDictionary, using the put method that matches the value's Java type. Both steps
 * log failures and carry on rather than throwing.
 */
package de.evrizo.im.migrations.scripts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.managers.DBManager;

import java.util.Map;

public class Preferences0to1 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		extractOldSettings();
	}

	private static void extractOldSettings() {
		// The table must be recreated before the dictionary writes into it, and dropping it first
		// discards rows left by any earlier run.
		prepareTable();
		copySharedPreferences();
	}

	private static void copySharedPreferences() {
		String tag = "PREFERENCES_MIGRATION_";
		Logger.i(tag, "Start coping preferesces from SharedPreferences to DB storage");
		int count = 0;

		SharedPreferences pref = IMplusApp.getInstance().getSharedPreferences("IMPLUS_PREFS", Context.MODE_PRIVATE);

		Map<String, ?> allPref = pref.getAll();
		SqlLitePersistentDictionary sPref = new SqlLitePersistentDictionary("settings_tbl", false);
		sPref.init();
		for (String key : allPref.keySet()) {
			Object value = allPref.get(key);
			// Null entries are logged and skipped, and they are not counted.
			if (value == null) {
				Logger.w(tag, "Null value in settings. Key=" + key);
				continue;
			}
			Logger.d(tag, "red SharedPreferences key=" + key + " type=" + value.getClass().getSimpleName() + " value=" + value);
			// The type checks are separate ifs; a value of any type not listed here, such as a
			// Float or a string set, is written nowhere but is still counted below.
			if (value instanceof String)
				sPref.putString(key, (String) value);
			if (value instanceof Long)
				sPref.putLong(key, (Long) value);
			if (value instanceof Integer)
				sPref.putInt(key, (Integer) value);
			if (value instanceof Boolean)
				sPref.putBoolean(key, (Boolean) value);
			count++;
		}
		Logger.i(tag, Integer.toString(count) + " properties extracted from SharedPreferences");
	}

	private static void prepareTable() {
		String tag = "PREFERENCES_MIGRATION_";
		SQLiteDatabase db = null;
		// drop the old table
		try {
			Logger.i(tag, "trying to drop settings table if exists");
			db = DBManager.openWritableDB();
			// A failed drop is only logged; the create step below still runs on a freshly opened
			// connection.
			SQLUtils.dropTable("settings_tbl", db);
		} catch (Exception e) {
			Logger.w(tag + "Unable to drop settings table", e);
		} finally {
			DBManager.safeClose(db);
		}

		// create new settings table
		try { // create
			Logger.i(tag, "trying to create settings table if not exists");
			db = DBManager.openWritableDB();
			String createSettingsTable = "CREATE TABLE IF NOT EXISTS settings_tbl (key VARCHAR, type VARCHAR, value VARCHAR)";
			Logger.i("Creating sqlite table: settings_tbl");
			DBManager.execSQL(db, createSettingsTable);
		} catch (Exception e) {
			Logger.w(tag + "ConferenceStore create tables error. DB: conf_dialogs", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 1;
	}
}
