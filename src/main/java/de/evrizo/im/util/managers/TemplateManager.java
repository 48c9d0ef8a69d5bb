/*
 * Keeps message templates in a SQLite table holding a text column and a last-used timestamp, and
 * creates the table when the class loads if it is missing. Storing a template refreshes its
 * timestamp or inserts it, reading returns the texts newest first, and removal deletes one text or
 * every row. Default templates from app resources are seeded once, guarded by a settings flag.
 * Each method opens and closes its own database handle and catches database exceptions instead of
 * passing them to the caller.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TemplateManager {
	
	private static final String TEMPLATE = "template";

	private static final String DATE = "date";
	
	private static final String TABLE_TEMPLATES = "templates";

	static {
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			// Runs once per class load; any failure here is swallowed without logging.
			DBManager.execSQL(db,"CREATE TABLE IF NOT EXISTS " + TABLE_TEMPLATES + " (" + TEMPLATE + " VARCHAR, " + DATE + " INTEGER);");
		} catch (Exception e) {
			
		} finally {
			DBManager.safeClose(db);
		}
	}

	public static void storeTemplate(String template) {
		
		// Empty or null text is rejected before any database access, so it is the one case that
		// throws to the caller.
		if(StringUtils.isEmpty(template))
			throw new IllegalArgumentException("template");
		ContentValues values = new ContentValues();		
		values.put(DATE, System.currentTimeMillis());
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			// The update only touches the date, so storing "Hello" twice refreshes that row's
			// timestamp. Only when no row matched (result 0) is the text added to the values and a
			// new row inserted.
			if (DBManager.update(db, TABLE_TEMPLATES, values, TEMPLATE + "=?", new String[] { template }) == 0) {
				values.put(TEMPLATE, template);
				DBManager.insert(db, TABLE_TEMPLATES, null, values);
			}
		} catch (Exception ex) {
			Logger.w("storing values error :", ex);
		} finally {
			DBManager.safeClose(db);
		}

	}

	public static ArrayList<String> getTemplatesFromDB() {
		ArrayList<String> res = new ArrayList<String>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = DBManager.openReadableDB();
			// Newest first; rows seeded by addDefaultTemplatesEx have no date, and SQLite sorts
			// NULL below every number, so they come last in this descending order.
			String query = "SELECT * FROM " + TABLE_TEMPLATES + " ORDER BY " + DATE + " DESC";
			cursor = DBManager.rawQuery(db, query, null);
			int targetPst = cursor.getColumnIndex(TEMPLATE);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					res.add(cursor.getString(targetPst));
				}
			}

		} catch (Exception ex) {
			Logger.w("get template Err-802", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			DBManager.safeClose(db);
		}
		return res;
	}

	public static void removeTemplate(String template) {

		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			// Deletes every row whose text equals the argument exactly.
			DBManager.delete(db, TABLE_TEMPLATES, TEMPLATE + "=?", new String[] { template });
		} catch (Exception ex) {
			Logger.d("remove Template Err-803", ex);
		} finally {
			DBManager.safeClose(db);
		}
	}
	
	public static void removeAllTemplates(){
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			DBManager.delete(db, TABLE_TEMPLATES, null, null);
		} catch (Exception ex) {
			Logger.d("remove Template Err-803", ex);
		} finally {
			DBManager.safeClose(db);
		}
	}
	
	private static List<String> getDefaultTemPlates() {
		IMplusApp app = IMplusApp.getInstance();
		List<String> result = Arrays.asList(app.getResources().getStringArray(
				R.array.Default_Templates));
		return result;
	}
	
	public static void addDefaultTemplatesEx(){
		// The flag makes seeding happen only once, even if the user later removes the defaults.
		if (!SettingsManager.getBooleanProperty("ADDDEFAULTTEMPLATES", false)) {
            Logger.i("Fast add default templates to DB");
            // Existing texts are read first so a default already stored is skipped rather than
            // duplicated.
            List<String> templates = getTemplatesFromDB();
            SQLiteDatabase db = null;

            try {
            	db = DBManager.openWritableDB();
                // One transaction covers all inserts and the flag update; safeEndTransaction in
                // the finally block ends it and commits only if setTransactionSuccessful was
                // reached.
                db.beginTransaction();

                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_TEMPLATES);
                int templateIndex = ih.getColumnIndex(TEMPLATE);

                for (String template : getDefaultTemPlates()) {
                    if (templates.indexOf(template) == -1) {
                        ih.prepareForInsert();
                        ih.bind(templateIndex, template);
                        // InsertHelper.execute returns -1 when the insert fails; the loop logs it
                        // and continues with the next default.
                        if (ih.execute() == -1) {
                            Logger.w("Error occurred while adding template id: " + templateIndex + "; template: " + template);
                        }
                    }
                }

                SettingsManager.setBooleanProperty("ADDDEFAULTTEMPLATES", true);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("Can't add templates to DB", e);
            } finally {
                DBManager.safeEndTransaction(db);
                DBManager.safeClose(db);
            }
        }
	}

}
