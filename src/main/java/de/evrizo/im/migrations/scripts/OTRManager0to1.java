/*
 * Creates OTR_AUTHORIZED_FINGERPRINTS, pairing a dialog_key text with a fingerprint blob, if it is
 * missing, and reports version 1.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class OTRManager0to1 implements IMigrationScript {

	@Override
	public void run() throws Exception {
		SQLiteDatabase db = null;

		try {
			db = DBManager.openWritableDB();
			DBManager
					.execSQL(
							db,
							"CREATE TABLE IF NOT EXISTS OTR_AUTHORIZED_FINGERPRINTS (dialog_key VARCHAR, fingerprint BLOB)");
		} catch (Exception e) {
			// The failure is logged at error level and swallowed, so it does not reach the caller
			// even though run declares Exception.
			Logger.e("OTRManager DB update error.", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	@Override
	public int getDBVersion() {
		return 1;
	}

}
