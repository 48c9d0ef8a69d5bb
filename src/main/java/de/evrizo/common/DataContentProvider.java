/*
 * Serves read-only data from the app database to other components through a content URI. onCreate
 * registers five path codes. query opens a readable database, picks a branch by the matched code,
 * builds or fetches a cursor and closes the database in a finally block. Any failure, including an
 * unknown URI, is logged and yields a null cursor. delete, insert, update and getType do nothing
 * and report 0 or null.
 */
package de.evrizo.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.Hashtable;

public class DataContentProvider extends ContentProvider {

	/**
	 * Shared by all instances and filled only in onCreate. The numeric codes 1 to 5 are what the
	 * switch in query tests, so a path added here needs a matching case there.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	public boolean onCreate() {
		
		uriMatcher.addURI("de.evrizo.implusliteprovider.DataContentProvider", "get_table", 1);
		uriMatcher.addURI("de.evrizo.implusliteprovider.DataContentProvider", "get_count", 2);
		uriMatcher.addURI("de.evrizo.implusliteprovider.DataContentProvider", "migrations", 3);
		uriMatcher.addURI("de.evrizo.implusliteprovider.DataContentProvider", "masterpassword", 4);
        uriMatcher.addURI("de.evrizo.implusliteprovider.DataContentProvider", "message_tables", 5);
		
		return true;
	}

	/**
	 * Writes are not supported: this returns 0 rows affected without touching the database.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public String getType(Uri uri) {
		return null;
	}


	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	/**
	 * @param uri the content URI:
	 * for the simple select query (example): "content://de.evrizo.implusliteprovider.DataContentProvider/get_count" 
	 * for another simple select query (example): "content://de.evrizo.implusliteprovider.DataContentProvider/get_table" 
	 * for selection with migration_code (example): "content://de.evrizo.implusliteprovider.DataContentProvider/migrations" 
	 * for selection masterpassword: "content://de.evrizo.implusliteprovider.DataContentProvider/masterpassword" 
	 * @param projection
	 * @param selection table name in case of simple commands or MIGRATION_CODE in case of migrations.
	 * @param selectionArgs
	 * @param sortOrder
	 */
	public Cursor query(Uri uri, String [] projection, String selection, 
            String[] selectionArgs, String sortOrder) {
		
		Logger.d("CONTENT PROVIDER RECEIVED INFO " + uri.toString() + " matched Uri:" + uriMatcher.match(uri));
		Cursor c = null;
		SQLiteDatabase db = null;
		
		try{
			db = DBManager.openReadableDB();
			
			switch(uriMatcher.match(uri)){
			
					case 1/*case get_table*/:
						
						// The selection string is used as a table name, so a table that does not
						// exist leaves c null instead of reaching the query.
						if(SQLUtils.existsTable(selection)){
							Logger.d("DataContenProvider: table query, tableName = " + selection);
							c = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, selection, null), null);
						}
						
					break;
					
					case 2/*case get_count*/:
				
						if(SQLUtils.existsTable(selection)){
							Logger.d("DataContenProvider: count query, tableName = " + selection);
							c = DBManager.rawQuery(db, "SELECT COUNT(*) FROM " + selection, null);
						}
						
					break;	
						
					case 3/*case migrations*/:
						
						// Here selection carries a MIGRATION_CODE value, not a table name; it is
						// put into the field map that createQuery receives.
						if(SQLUtils.existsTable("MIGRATION_VERSIONS")){
							Logger.d("DataContenProvider: migrations query, selection: MIGRATION_CODE=" + selection);
							
							Hashtable<String, String> selFields = new Hashtable<String, String>();
							selFields.put("MIGRATION_CODE", selection);
							
							c  = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, "MIGRATION_VERSIONS", selFields), null);
						}
						
					break;
					
					case 4:
						Logger.d("DataContenProvider: masterpassword query");						
						// This branch does not use the opened db; the cursor comes from the
						// settings manager for the use_master_password key.
						c  = SettingsManager.getCheckSettingValueCursor("use_master_password");
					break;
					
					case 5:
						Logger.d("DataContenProvider: message_tables query");
                        c = DBManager.rawQuery(db, "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name", null);
					break;
					
					default:
						Logger.d("DataContenProvider: unknown query");						
						// The exception is caught by the catch below, so a caller sees only a log
						// entry and a null return.
						throw new IllegalArgumentException("Unknown URI: " + uri);
			}

		}catch(Exception ex){
			Logger.e("Try query DataContentProvider", ex);
		}finally{
			DBManager.safeClose(db);
		}
		
		return c;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		return 0;
	}
}
