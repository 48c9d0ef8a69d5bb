/*
 * Serves read-only queries over the app's SQLite database and preferences to other apps through a
 * content provider. onCreate registers five paths under one authority in a shared UriMatcher.
 * query opens the database, maps the matched code to a raw SQL or preference lookup, and releases
 * the database in a finally block. For the table, count and migrations paths, the selection
 * argument carries a table name or migration code rather than a WHERE clause. Insert, update,
 * delete and getType change nothing and return null or zero.
 */
package de.evrizo.implusfull;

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

    /**
     * The matcher is static, so all provider instances share the registered paths. A Uri matching
     * none of them gives NO_MATCH and lands in query's default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /*
     * To add new URI just add one constants here
     */
    private static final int TABLE = 1;
    private static final int COUNT = 2;
    private static final int MIGRATIONS = 3;
    private static final int MASTERPASS = 4;
    private static final int MESSAGE_TABLES = 5;

    @Override
    public boolean onCreate() {
        // To add new URI just add one line here.
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "get_table",
                TABLE);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "get_count",
                COUNT);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "migrations",
                MIGRATIONS);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider",
                "masterpassword", MASTERPASS);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "message_tables",
                MESSAGE_TABLES);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Logger.d("CONTENT PROVIDER RECEIVED INFO " + uri.toString() + " matched Uri:" + uriMatcher.match(uri));
        Cursor cur = null;
        SQLiteDatabase db = null;

        try {
            db = DatabaseHelper.openDatabase();

            switch (uriMatcher.match(uri)) {
                case TABLE:
                    // Only existing tables are queried. For a missing table, cur stays null and
                    // the caller receives null.
                    if (TableUtils.tableExists(selection)) {
                        Logger.d("DataContenProvider: table query, tableName = " + selection);
                        cur = DatabaseHelper.rawQuery(db, TableUtils.buildSelectQuery((byte)0, selection, null), null);
                    }
                    break;
                case COUNT:
                    if (TableUtils.tableExists(selection)) {
                        Logger.d("DataContenProvider: count query, tableName = " + selection);
                        // Returns a single row with one column holding the row count of the named
                        // table.
                        cur = DatabaseHelper.rawQuery(db, "SELECT COUNT(*) FROM " + selection, null);
                    }
                    break;
                case MIGRATIONS:
                    if (TableUtils.tableExists("MIGRATION_VERSIONS")) {
                        Logger.d("DataContenProvider: migrations query, selection: MIGRATION_CODE="
                                + selection);
                        // The migration code passed in selection becomes the value matched against
                        // the MIGRATION_CODE column.
                        Hashtable<String, String> where = new Hashtable<String, String>();
                        where.put("MIGRATION_CODE", selection);
                        cur = DatabaseHelper.rawQuery(db, TableUtils.buildSelectQuery((byte)0, "MIGRATION_VERSIONS",
                                                         where), null);
                    }
                    break;
                case MASTERPASS:
                    Logger.d("DataContenProvider: masterpassword query");
                    // This path is answered from preferences, so the database opened above is not
                    // used here.
                    cur = Preferences2.queryPreference("use_master_password");
                    break;
                case MESSAGE_TABLES:
                    Logger.d("DataContenProvider: message_tables query");
                    // In LIKE an underscore matches any single character, so MSG_1 is listed, but
                    // so is MSGX1. Results are sorted by name.
                    cur = DatabaseHelper.rawQuery(db,
                            "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name",
                            null);
                    break;
                default:
                    Logger.d("DataContenProvider: unknown query");
                    // The catch block below catches this exception, so an unknown Uri is only
                    // logged and query returns null instead of throwing to the caller.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

        } catch (Exception e) {
            Logger.e("Try query DataContentProvider", e);
        } finally {
            // Runs on success and on failure alike, so a database that was opened is always handed
            // back. The null check covers an openDatabase call that threw.
            if (db != null) {
                DatabaseHelper.releaseDatabase(db);
            }
        }

        return cur;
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
