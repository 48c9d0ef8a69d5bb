/*
 * Answers read-only queries on the app database, choosing an action by URI path code 1–5 and
 * taking the table name or migration code from the selection argument. Each query opens a readable
 * database, runs one statement or a settings lookup, and closes the database in finally. Every
 * exception, including an unknown URI, is logged and null is returned, as it is when a named table
 * does not exist. insert, update and delete change nothing.
 */
package de.evrizo.impluslite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.util.db.DatabaseHelper;
import de.evrizo.im.util.db.Preferences2;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.TableUtils;

import java.util.Hashtable;

/**
 * Read-only content provider exposing app data.
 *
 * Supported URIs (the table name or migration code is passed as selection):
 *
 * de.evrizo.impluslite.DataContentProvider/get_table
 * de.evrizo.impluslite.DataContentProvider/get_count
 * de.evrizo.impluslite.DataContentProvider/migrations
 * de.evrizo.impluslite.DataContentProvider/masterpassword
 * de.evrizo.impluslite.DataContentProvider/message_tables
 *
 */
public class DataContentProvider extends ContentProvider {
    /**
     * onCreate registers the codes 1–5 used as case labels in query.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "get_table", 1);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "get_count", 2);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "migrations", 3);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "masterpassword", 4);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "message_tables", 5);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        Logger.d("CONTENT PROVIDER RECEIVED INFO " + uri.toString() + " matched Uri:" + String.valueOf(uriMatcher.match(uri)));
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = DatabaseHelper.getReadableDb();
            Hashtable<String, String> temp;
            switch (uriMatcher.match(uri)) {
                case 1:
                    // Codes 1 and 2 run only when tableExists reports the named table; otherwise
                    // the cursor stays null.
                    if (TableUtils.tableExists(selection)) {
                        Logger.d("DataContenProvider: table query, tableName = " + selection);
                        // The same builder is used in case 3, there with a condition map instead
                        // of null.
                        String q = TableUtils.buildStatement((byte) 0, selection, null);
                        cursor = DatabaseHelper.rawQuery(db, q, null);
                    }
                    break;
                case 2:
                    if (TableUtils.tableExists(selection)) {
                        Logger.d("DataContenProvider: count query, tableName = " + selection);
                        // The result is a single row with a single column holding the row count.
                        String q = "SELECT COUNT(*) FROM " + selection;
                        cursor = DatabaseHelper.rawQuery(db, q, null);
                    }
                    break;
                case 3:
                    if (TableUtils.tableExists("MIGRATION_VERSIONS")) {
                        Logger.d("DataContenProvider: migrations query, selection: MIGRATION_CODE=" + selection);
                        temp = new Hashtable<String, String>();
                        // The migration code is passed as the only entry of the condition map,
                        // under the MIGRATION_CODE key.
                        temp.put("MIGRATION_CODE", selection);
                        String q = TableUtils.buildStatement((byte) 0, "MIGRATION_VERSIONS", temp);
                        cursor = DatabaseHelper.rawQuery(db, q, null);
                    }
                    break;
                case 4:
                    Logger.d("DataContenProvider: masterpassword query");
                    // This lookup goes through Preferences2 and does not use the database opened
                    // above.
                    cursor = Preferences2.querySetting("use_master_password");
                    break;
                case 5:
                    Logger.d("DataContenProvider: message_tables query");
                    // Returns table names in alphabetical order; in LIKE, '_' matches any single
                    // character, so the prefix test is looser than the literal "MSG_".
                    String q = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name";
                    cursor = DatabaseHelper.rawQuery(db, q, null);
                    break;
                default:
                    Logger.d("DataContenProvider: unknown query");
                    // The exception is thrown inside the try, so the catch below logs it and the
                    // caller gets null.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (Exception e) {
            Logger.e("Try query DataContentProvider", e);
        } finally {
            // db is still null when getReadableDb threw, so there is nothing to close.
            if (db != null) {
                DatabaseHelper.closeDatabase(db);
            }
        }

        return cursor;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
