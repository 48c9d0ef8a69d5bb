/*
 * Offers read-only access to parts of the app's database and to one preference. onCreate registers
 * five paths, and query maps the matched path to an SQL query or a preference lookup. For the
 * database paths the table name or migration code arrives in selection. The readable database is
 * opened before the switch and closed in finally. Any failure, an unknown URI included, is logged
 * and query returns null; insert, update, delete and getType change nothing.
 */
package de.evrizo.implustest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.util.data.DatabaseHelper;
import de.evrizo.im.util.data.Preferences2;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.TableUtils;

import java.util.Hashtable;

public class DataContentProvider extends ContentProvider {

	// UriMatcher static fields
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Match codes returned by uriMatcher for the five registered paths.
	 */
	private static final int TABLE = 1;
	private static final int COUNT = 2;
	private static final int MIGRATION = 3;
	private static final int MASTERPASSWORD = 4;
	private static final int MESSAGETABLES = 5;

	@Override
	public boolean onCreate() {
		// The matcher is static, but paths are added here rather than in a static block, so
		// matching relies on onCreate having run first.
		uriMatcher.addURI(
				"de.evrizo.impluslite.DataContentProvider",
				"get_table", TABLE);
		uriMatcher.addURI(
				"de.evrizo.impluslite.DataContentProvider",
				"get_count", COUNT);
		uriMatcher.addURI(
				"de.evrizo.impluslite.DataContentProvider",
				"migrations", MIGRATION);
		uriMatcher.addURI(
				"de.evrizo.impluslite.DataContentProvider",
				"masterpassword", MASTERPASSWORD);
		uriMatcher.addURI(
				"de.evrizo.impluslite.DataContentProvider",
				"message_tables", MESSAGETABLES);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs,
			String sortOrder) {
		Logger.d("CONTENT PROVIDER RECEIVED INFO "+uri.toString()+" matched Uri:" + String.valueOf(uriMatcher.match(uri)));
		Cursor result = null;
		SQLiteDatabase db = null;
		try {
			db = DatabaseHelper.openReadableDatabase();
			switch (uriMatcher.match(uri)) {

				case TABLE:
					// A table that does not exist leaves result null instead of raising an error;
					// COUNT below behaves the same way.
					if (TableUtils.tableExists(selection)) {
						Logger
								.d("DataContenProvider: table query, tableName = "
										+ selection);
						result = DatabaseHelper
								.rawQuery(db,
										TableUtils.buildSelectQuery(
												(byte) 0,
												selection, null),
										null);
					}
					break;

				case COUNT:// count records
					if (TableUtils.tableExists(selection)) {
						Logger
								.d("DataContenProvider: count query, tableName = "
										+ selection);
						// For selection "CONTACTS" this runs SELECT COUNT(*) FROM CONTACTS, giving
						// one row with one column.
						String q = "SELECT COUNT(*) FROM "
								+ selection;
						result = DatabaseHelper
								.rawQuery(db, q, null);
					}
					break;

				case MIGRATION:
					if (TableUtils
							.tableExists("MIGRATION_VERSIONS")) {
						Logger.d("DataContenProvider: migrations query, selection: MIGRATION_CODE="+selection);
						// The Hashtable supplies the WHERE condition MIGRATION_CODE equal to the
						// value passed in selection.
						Hashtable selectionWhere = new Hashtable();
						selectionWhere.put("MIGRATION_CODE", selection);
						String q = TableUtils.buildSelectQuery(
								(byte) 0,
								"MIGRATION_VERSIONS",
								selectionWhere);
						result = DatabaseHelper
								.rawQuery(db, q, null);
					}
					break;

				case MASTERPASSWORD:
					Logger.d("DataContenProvider: masterpassword query");
					// This path reads a preference through Preferences2 and does not use the
					// opened database.
					result = Preferences2
							.queryPreference("use_master_password");
					break;
					
				case MESSAGETABLES:
					Logger.d("DataContenProvider: message_tables query");
					// Returns one row per table whose name matches the pattern MSG_%, sorted by
					// name.
					String q = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name";
					result = DatabaseHelper.rawQuery(db, q, null);
					break;
					

				default :
					Logger.d("DataContenProvider: unknown query");
					// The catch below takes this exception as well, so an unknown URI makes query
					// return null.
					throw new IllegalArgumentException(
							"Unknown URI: " + uri);
			}
		} catch (Exception e) {
			Logger.e("Try query DataContentProvider", e);
		} finally {
			if (db != null) {
				DatabaseHelper.close(db);
			}
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
