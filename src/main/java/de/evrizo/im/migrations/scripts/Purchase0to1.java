/*
 * Creates the markethistory table, keyed by a text order id, and the marketpurchased table, keyed
 * by a text id with an integer quantity, then reports version 1.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class Purchase0to1 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		// Only markethistory is checked: if it exists, the method returns without touching
		// marketpurchased, whether or not that table exists.
		if (SQLUtils.existsTable("markethistory")) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            String createPurchaseTable = "CREATE TABLE IF NOT EXISTS markethistory(_orderid TEXT PRIMARY KEY, orderstate INTEGER, orderproductId TEXT, developerPayload TEXT, orderpurchaseTime INTEGER)";
            // Both statements share one connection; if this first one throws, the second is
            // skipped and the error is logged.
            DBManager.execSQL(db, createPurchaseTable);
            Logger.i("Creating sqlite table: markethistory");

            String creaPurchased = "CREATE TABLE IF NOT EXISTS marketpurchased(_id TEXT PRIMARY KEY, quantity INTEGER)";
            DBManager.execSQL(db, creaPurchased);
            Logger.i("Creating sqlite table: marketpurchased");
        } catch (Exception e) {
            Logger.w("Purchase create tables error.", e);
        } finally {
            DBManager.safeClose(db);
        }
	}

	@Override
	public int getDBVersion() {
		return 1;
	}
}
