/*
 * Creates OTR_USERSTATE_KEYS, which holds a private and a public key blob for each account name
 * and protocol, if it does not exist yet, and reports version 1.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class StoreableOTRUserState0to1 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		SQLiteDatabase db = null;

		try {
			db = DBManager.openWritableDB();
			DBManager
					.execSQL(
							db,
							"CREATE TABLE IF NOT EXISTS OTR_USERSTATE_KEYS (account_name VARCHAR, protocol VARCHAR, private_key BLOB, public_key BLOB)");
		} catch (Exception e) {
			// Errors are logged at error level and not rethrown, so the caller sees a normal
			// return.
			Logger.e("UserState DB update error.", e);
		} finally {
			DBManager.safeClose(db);
		}

	}

	@Override
	public int getDBVersion() {
		return 1;
	}

}
