package de.evrizo.im.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Data base migration helper. Check whether script is needed and run it.
 */
public class DBMigrationHelper {

	private static DBMigrationHelper instance = null;
	
	/**
	 * Current version of each migration code, as stored in the data base
	 */
	private static final Hashtable<String, Integer> oldVersions = new Hashtable<String, Integer>();

	private int newVersion;
	
	/**
	 * @return the instance
	 */
	public static DBMigrationHelper getInstance() {
		if (instance == null) {
			instance = new DBMigrationHelper();
		}

		return instance;
	}

	/**
	 * Initialization and create migration's table if not exist
	 */
	public DBMigrationHelper() {
		SQLiteDatabase helper = null;
		// VERSION is stored as text, which is why it is parsed back with parseInt.
		final String sql = "CREATE TABLE IF NOT EXISTS MIGRATION_VERSIONS (MIGRATION_CODE VARCHAR, VERSION VARCHAR)";
		try {
			helper = DBManager.openWritableDB();
			DBManager.execSQL(helper, sql);
		} catch (Exception ex) {
			Logger.e("create migrations table error. DB: MIGRATION_VERSIONS", ex);
		} finally {
			DBManager.safeClose(helper);
		}
		// Read after the table exists; on a first run the table is empty and every code counts as
		// version 0.
		getCurrentVersions();
	}

	/**
	 * Get migrations current versions and fill oldVersions
	 */
	private void getCurrentVersions() {
		SQLiteDatabase db = null;
		Cursor cc = null;
		Hashtable<String, String> row;
		try {
			String sql = "MIGRATION_VERSIONS"; 
			db = DBManager.openReadableDB();
			cc = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, sql, null), null);
			if (cc == null) return;

			int colsNumber = cc.getColumnCount();
			for (; cc.moveToNext();) {
				row = new Hashtable<String, String>();
				for (int i = 0; i < colsNumber; i++) {
					String colName = cc.getColumnName(i);
					String val = cc.getString(i);
					if (val != null && colName != null) {
						row.put(colName, val);
					}
				}

				// A missing code or version makes this throw (Hashtable rejects null keys,
				// parseInt rejects null), which ends the loop and leaves later rows unread.
				oldVersions.put(row.get("MIGRATION_CODE"), Integer.parseInt(row.get("VERSION")));
			}
		} catch (Exception ex) {
			Logger.e("Can't get current versions for migrations.", ex);
		} finally {
			if (cc != null) {
				cc.close();
			}
			DBManager.safeClose(db);
		}
	}

	/**
	 * Execute sql scripts
	 * 
	 * @param migrationCode
	 *            - migration code
	 */
	public void execute(SQLiteDatabase sqliteDatabase, String migrationCode, int newV) {
		try {
			// Must be set before listing, since listScriptsFromDirectory generates names up to
			// this bound.
			this.newVersion = newV;
			for (IMigrationScript migrationScript : listMigrationScripts(migrationCode)) {
				String nameLog = migrationScript.getClass().getName();
				Logger.d("\t" + nameLog.substring(nameLog.lastIndexOf(".") + 1) + ": " + (migrationScript.getDBVersion() - 1) 
						+ " -> " + migrationScript.getDBVersion());
				try {
					migrationScript.run();
					// The version is written only after the script ran; a failing script is logged
					// and the next one still runs and records its own higher version.
					updateDbVersion(migrationCode, migrationScript.getDBVersion());
				} catch (Throwable e) {
					Logger.e("Migration failed", e);
				}
			}
		} catch (Exception e) {
			// All classes load before any script runs, so one missing class skips the whole
			// migration.
			Logger.e("Failed to load migrations", e);
		}
	}

	/**
	 * Update or insert new row in sqlite table MIGRATION_VERSIONS which
	 * illustrate the latest version of each migration.
	 * 
	 * @param migrationCode
	 *            - code of migration scripts
	 * @param version
	 *            - version of scripts
	 */
	public void updateDbVersion(String migrationCode, int version) {
		ContentValues updateValues = null;
		SQLiteDatabase db = null;
		Cursor cc = null;
		try {
			updateValues = new ContentValues();
			updateValues.put("VERSION", version);
			updateValues.put("MIGRATION_CODE", migrationCode);
			db = DBManager.openWritableDB();
			Hashtable<String, String> values = new Hashtable<String, String>();
			values.put("MIGRATION_CODE", migrationCode);
			cc = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, "MIGRATION_VERSIONS", values), null);
			// One row per code: insert when none matches, otherwise update it.
			if (cc.getCount() == 0) {
				DBManager.insertOrThrow(db, "MIGRATION_VERSIONS", "", updateValues);
				Logger.i("New migration code added to DB, code:" + migrationCode + "; version:" + version);
			} else {
				DBManager.update(db, "MIGRATION_VERSIONS", updateValues, "MIGRATION_CODE=?", new String[] { migrationCode });
				Logger.i("Migration code updated in DB, code:" + migrationCode + "; version:" + version);
			}
		} catch (Exception ex) {
			Logger.e("Add migration code error :", ex);
		} finally {
			if (cc != null) {
				cc.close();
			}
			
			DBManager.safeClose(db);
		}
	}

	/**
	 * Loads migration scripts and filters them by db version
	 */
	public List<IMigrationScript> listMigrationScripts(String migrationCode) throws Exception {
		return filterMigrationScripts(loadMigrationScripts(migrationCode), migrationCode);
	}

	/**
	 * Returns scripts newer than the stored version of the migration code
	 */
	protected List<IMigrationScript> filterMigrationScripts(List<IMigrationScript> migrationScripts, String migrationCode) {
		List<IMigrationScript> filteredScripts = new ArrayList<IMigrationScript>();
		for (IMigrationScript migrationScript : migrationScripts) {
			// A code with no stored row is treated as version 0.
			if (migrationScript.getDBVersion() > (oldVersions.containsKey(migrationCode) ? oldVersions.get(migrationCode) : 0)) {
				filteredScripts.add(migrationScript);
			}
		}
		return filteredScripts;
	}

	/**
	 * Load list of migration scripts
	 */
	public List<IMigrationScript> loadMigrationScripts(String migrationCode) throws Exception {
		List<String> migrationScriptNames = listScriptNames(migrationCode);
		List<IMigrationScript> migrationScripts = new ArrayList<IMigrationScript>();
		for (String name : migrationScriptNames) {
			IMigrationScript script = loadMigrationScript(name);
			migrationScripts.add(script);
		}

		return migrationScripts;
	}

	/**
	 * Lists migration script class names in the scripts package
	 * 
	 * @return return list of names of migration scripts
	 */
	public List<String> listScriptNames(String migrationCode) throws Exception {
		List<String> scripts = new ArrayList<String>();

		String[] scriptNames = listScriptsFromDirectory(migrationCode);
		if (scriptNames != null && scriptNames.length > 0) {
			Logger.d("Migration for " + migrationCode + " [" + scriptNames.length + " files]");
			for (String file : scriptNames) {
				scripts.add(file);
			}
		} else {
			Logger.d("Migration for " + migrationCode + " [no files]");
		}

		return scripts;
	}

	/**
	 * Returns class names of scripts from the stored version up to the new version.
	 */
	protected String[] listScriptsFromDirectory(String migrationCode) {
		List<String> scripts = new ArrayList<String>();

		int oldVer = 0;
		if (oldVersions.containsKey(migrationCode)) {
			oldVer = oldVersions.get(migrationCode);
		}
		for (; oldVer < newVersion;) {
			// Post-increment makes each name span one step: stored 2 and newVersion 4 for code X
			// give X2to3 and X3to4. Nothing is added when the stored version is already at or past
			// newVersion.
			scripts.add("de.evrizo.im.migrations.scripts." + migrationCode + oldVer++ + "to" + oldVer);
		}

		return scripts.toArray(new String[scripts.size()]);
	}

	/**
	 * Loads class
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends IMigrationScript> loadClass(String name) throws ClassNotFoundException {
		return (Class<? extends IMigrationScript>) getClass().getClassLoader().loadClass(name);
	}

	/**
	 * Load migration script
	 */
	protected IMigrationScript loadMigrationScript(String script) throws Exception {
		Class<? extends IMigrationScript> migrationScriptClass = loadClass(script);

		// newInstance needs an accessible no-argument constructor on each script class.
		return migrationScriptClass.newInstance();
	}

}
